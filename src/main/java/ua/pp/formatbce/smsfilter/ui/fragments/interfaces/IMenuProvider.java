/*
 * Lets an implementer describe its options menu through a MenuHolder returned by getMenuHolder,
 * which must not be null. MenuHolder bundles a final menu resource id with two optional Action1
 * callbacks, one taking the Menu and one taking an Integer. Either callback may be null, so
 * callers must check before invoking it.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;

import rx.functions.Action1;

public interface IMenuProvider {

    @NonNull
    MenuHolder getMenuHolder();

    class MenuHolder {

        @MenuRes
        public final int menuResource;
        @Nullable
        public final Action1<Menu> menuAdjuster;
        @Nullable
        public final Action1<Integer> clickHandler;

        public MenuHolder(@MenuRes int menuResource,
                          @Nullable Action1<Menu> menuAdjuster,
                          @Nullable Action1<Integer> clickHandler) {

            this.menuResource = menuResource;
            this.menuAdjuster = menuAdjuster;
            this.clickHandler = clickHandler;
        }
    }
}
