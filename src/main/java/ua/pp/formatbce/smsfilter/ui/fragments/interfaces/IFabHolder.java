/*
 * Declares isFabShown and onFabClick for implementers holding a floating action button.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

public interface IFabHolder {

    boolean isFabShown();

    void onFabClick();
}
