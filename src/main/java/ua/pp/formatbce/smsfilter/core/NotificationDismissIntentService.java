/*
 * Marks the message named by a dismissed notification as read. If a subscriber for
 * EventMessageRead is live, the id is posted to it. Otherwise the message is loaded, flagged read
 * and saved here. Every path, including a missing id, an error and a completion with no item,
 * calls completeWakefulIntent so the wake lock taken by NotificationDismissReceiver is released.
 */
package ua.pp.formatbce.smsfilter.core;

import android.app.IntentService;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageRead;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.utils.DBUtils;
import ua.pp.formatbce.smsfilter.utils.Utils;

public class NotificationDismissIntentService extends IntentService {

    public NotificationDismissIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an id there is nothing to mark, so the wake lock is released at once.
        String msgId = intent.getStringExtra(Utils.EXTRA_MESSAGE_ID);
        if (msgId == null) {
            NotificationDismissReceiver.completeWakefulIntent(intent);
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(EventMessageRead.class)) {
            EventBus.getDefault().post(new EventMessageRead(msgId));
            NotificationDismissReceiver.completeWakefulIntent(intent);
        } else {
            // The read flag is saved only when an item arrives. On error or empty completion the
            // wake lock is still released.
            DBUtils.querySingleSMS(getContentResolver(), msgId)
                    .subscribe(
                            item -> {
                                item.setRead(true);
                                DBUtils.saveSMS(false, getContentResolver(), item,
                                        it -> NotificationDismissReceiver.completeWakefulIntent(intent)
                                );
                            },
                            err -> NotificationDismissReceiver.completeWakefulIntent(intent),
                            () -> NotificationDismissReceiver.completeWakefulIntent(intent)
                    );
        }
    }
}
