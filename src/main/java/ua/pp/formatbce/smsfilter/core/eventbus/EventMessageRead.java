/*
 * Event with a non-null message id that NotificationDismissIntentService posts instead of saving
 * the read flag itself.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import android.support.annotation.NonNull;

public class EventMessageRead {
    @NonNull
    private final String mMsgId;

    public EventMessageRead(@NonNull String msgId) {
        this.mMsgId = msgId;
    }

    @NonNull
    public String getMsgId() {
        return mMsgId;
    }
}
