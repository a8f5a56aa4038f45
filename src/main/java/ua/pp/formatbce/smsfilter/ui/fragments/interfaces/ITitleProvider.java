/*
 * Declares getTitle, which must return a non-null title string built from the given Context.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ITitleProvider {

    @NonNull
    String getTitle(Context context);
}
