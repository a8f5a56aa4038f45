/*
 * Receives MMS broadcasts and does nothing with them.
 */
package ua.pp.formatbce.smsfilter.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
	}
}
