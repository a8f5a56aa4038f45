/*
 * Carries the list of deleted messages. The list is kept as given, not copied, so later changes to
 * it show through.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import android.support.annotation.NonNull;

import java.util.List;

import ua.pp.formatbce.smsfilter.model.SMSMessage;

public class EventMessagesDeleted {
    @NonNull
    private final List<SMSMessage> mList;

    public EventMessagesDeleted(@NonNull List<SMSMessage> deletedList) {
        mList = deletedList;
    }

    @NonNull
    public List<SMSMessage> getList() {
        return mList;
    }
}
