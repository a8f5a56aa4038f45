/*
 * Handles the system's respond-via-message requests on an IntentService worker thread. It takes
 * the number from the smsto: or sms: data URI and the reply from EXTRA_TEXT, then sends it with
 * Utils.sendSMS. Intents with another action or no data are ignored.
 */
package ua.pp.formatbce.smsfilter.core;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import ua.pp.formatbce.smsfilter.utils.Utils;

public class HeadlessSmsSendService extends IntentService {

	public HeadlessSmsSendService() {
		super("SMSFilter service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if ("android.intent.action.RESPOND_VIA_MESSAGE".equals(intent.getAction())) {
			String dataString = intent.getDataString();
			if (dataString == null) {
				return;
			}
			// Strips the scheme and decodes the rest, so smsto:%2B12345 becomes +12345.
			String number = Uri.decode(dataString.replace("smsto:", "").replace("sms:", ""));
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			Utils.sendSMS(getApplicationContext(), null, text, number, null);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
