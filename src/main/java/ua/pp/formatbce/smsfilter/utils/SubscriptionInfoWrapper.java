/*
 * Wraps a possibly null SubscriptionInfo so callers can read SIM details without their own API
 * level checks. Below API 22, or with no wrapped object, the subscription id reads as -2 and the
 * other getters return null.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;

public class SubscriptionInfoWrapper {
    /**
     * May be null; each getter checks it before use.
     */
    private final SubscriptionInfo object;

    public SubscriptionInfoWrapper(@Nullable SubscriptionInfo object) {
        this.object = object;
    }

    public int getSubscriptionId() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return object != null? object.getSubscriptionId() : -2;
        }
        return -2;
    }

    @Nullable
    public Bitmap createIconBitmap(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return object != null? object.createIconBitmap(context) : null;
        }
        return null;
    }

    @Nullable
    public CharSequence getCarrierName() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return object != null? object.getCarrierName() : null;
        }
        return null;
    }

    @Nullable
    public String getNumber() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return object != null? object.getNumber() : null;
        }
        return null;
    }
}
