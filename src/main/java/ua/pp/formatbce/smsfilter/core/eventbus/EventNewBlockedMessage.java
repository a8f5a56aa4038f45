/*
 * SMSEvent type for blocked messages; it has the same fields as EventNewMessage, and only the type
 * differs.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import ua.pp.formatbce.smsfilter.model.ContactSummary;

public class EventNewBlockedMessage extends SMSEvent {
    public EventNewBlockedMessage(ContactSummary summary, boolean isLast) {
        super(summary, isLast);
    }
}
