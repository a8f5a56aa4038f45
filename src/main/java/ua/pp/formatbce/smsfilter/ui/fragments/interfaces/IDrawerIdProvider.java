/*
 * Declares getDrawerMenuId, the id resource of the implementer's drawer menu item.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

import android.support.annotation.IdRes;

public interface IDrawerIdProvider {

    @IdRes
    int getDrawerMenuId();
}
