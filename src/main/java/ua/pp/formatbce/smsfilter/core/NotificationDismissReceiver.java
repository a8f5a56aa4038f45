/*
 * Copies the dismiss broadcast's extras, including the message id, into an intent for
 * NotificationDismissIntentService. It starts the service under a wake lock, which the service
 * releases through completeWakefulIntent.
 */
package ua.pp.formatbce.smsfilter.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationDismissReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NotificationDismissIntentService.class);
        service.putExtras(intent);
        startWakefulService(context, service);
    }
}
