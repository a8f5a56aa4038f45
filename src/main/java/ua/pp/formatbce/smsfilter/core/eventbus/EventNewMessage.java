/*
 * SMSEvent type whose class alone separates it from EventNewBlockedMessage for subscribers.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import ua.pp.formatbce.smsfilter.model.ContactSummary;

public class EventNewMessage extends SMSEvent {
    public EventNewMessage(ContactSummary summary, boolean isLast) {
        super(summary, isLast);
    }
}
