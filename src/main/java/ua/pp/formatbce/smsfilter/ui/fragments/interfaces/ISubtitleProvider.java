/*
 * Declares getSubtitle, which builds an optional subtitle from a non-null Context and may return
 * null.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ISubtitleProvider {

    @Nullable
    String getSubtitle(@NonNull Context context);
}
