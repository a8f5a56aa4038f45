/*
 * Lets code that only accepts a no-argument callback trigger an SMS insert later, with all of the
 * insert's inputs bound at construction.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import rx.functions.Action0;
import rx.functions.Action1;

import ua.pp.formatbce.smsfilter.model.SMSMessage;

/**
 * An Action0 that keeps its constructor arguments and passes them unchanged to
 * DBUtils.insertIfMissing each time call runs.
 */
public final class SaveSmsAction implements Action0 {
    /**
     * The fields hold references set once and never reassigned, so every run of call passes the
     * same objects; a change made elsewhere to the values object is seen by later runs.
     */
    private final DBUtils.IntHolder holder;
    private final ContentResolver resolver;
    private final Uri uri;
    private final ContentValues values;
    private final Action1 action;
    private final SMSMessage message;

    public SaveSmsAction(DBUtils.IntHolder holder, ContentResolver resolver, Uri uri, ContentValues values, Action1 action, SMSMessage message) {
        this.holder = holder;
        this.resolver = resolver;
        this.uri = uri;
        this.values = values;
        this.action = action;
        this.message = message;
    }

    @Override
    public final void call() {
        DBUtils.insertIfMissing(holder, resolver, uri, values, action, message);
    }
}
