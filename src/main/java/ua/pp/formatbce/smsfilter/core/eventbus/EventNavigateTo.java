/*
 * Carries a fragment and a flag for whether to add it to the back stack, both fixed when the event
 * is built.
 */
package ua.pp.formatbce.smsfilter.core.eventbus;

import android.support.v4.app.Fragment;

public class EventNavigateTo {
    public final Fragment fragment;
    public final boolean addToBackStack;

    public EventNavigateTo(Fragment f, boolean addToBackStack) {
        this.fragment = f;
        this.addToBackStack = addToBackStack;
    }
}
