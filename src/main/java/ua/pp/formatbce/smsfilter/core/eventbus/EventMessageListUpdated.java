/*
 * Event with no data; subscribers react to its type alone.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

public class EventMessageListUpdated {
}
