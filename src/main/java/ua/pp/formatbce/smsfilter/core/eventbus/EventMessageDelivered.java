/*
 * Event carrying one recipient string, set once when it is built.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

public class EventMessageDelivered {
    public final String recipient;

    public EventMessageDelivered(String recipient) {
        this.recipient = recipient;
    }
}
