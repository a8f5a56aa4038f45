/*
 * Event with no data that MessageIntentService waits for after it requests contacts.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

public class EventContactsLoaded {
}
