package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

/**
 * An interface for fragments that want to overwrite the behavior of back button
 */
public interface IOnBackPress {

    boolean onBackPressed();
}
