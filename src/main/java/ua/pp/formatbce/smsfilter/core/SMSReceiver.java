package ua.pp.formatbce.smsfilter.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * Hands each SMS_DELIVER broadcast, with all its extras, to MessageIntentService.
 */
public class SMSReceiver extends BroadcastReceiver {

	private static final int JOB_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		JobIntentService.enqueueWork(context, MessageIntentService.class, JOB_ID, intent);
	}
}
