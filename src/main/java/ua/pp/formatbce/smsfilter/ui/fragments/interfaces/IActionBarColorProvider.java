/*
 * Declares getActionBarColor, an int color an implementer supplies for the action bar.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

public interface IActionBarColorProvider {

    int getActionBarColor();
}
