/*
 * Declares onRemove, a no-argument callback with no result.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

public interface IOnRemoveListener {

    void onRemove();
}
