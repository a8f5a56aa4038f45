/*
 * Carries a message after MessageIntentService has run the rules check, so its blocked state is
 * already decided.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import ua.pp.formatbce.smsfilter.model.SMSMessage;

public class EventMessageReceived {
    private final SMSMessage mMessage;

    public EventMessageReceived(SMSMessage message) {
        mMessage = message;
    }

    public SMSMessage getCheckedMessage() {
        return mMessage;
    }
}
