/*
 * Base for events that carry a contact summary and an isLast flag. Its package-private constructor
 * means only classes in this package, such as EventNewMessage and EventNewBlockedMessage, can
 * extend it.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import ua.pp.formatbce.smsfilter.model.ContactSummary;

public abstract class SMSEvent {
    private final ContactSummary mContactSummary;
    private final boolean mIsLast;

    SMSEvent(ContactSummary summary, boolean isLast) {
        mContactSummary = summary;
        mIsLast = isLast;
    }

    public ContactSummary getContactSummary() {
        return mContactSummary;
    }

    public boolean isLast() {
        return mIsLast;
    }
}
