/*
 * Empty marker interface with no methods; implementing it only tags the type.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

public interface IEventBusReceiver {
}
