/*
 * Matches an SMS when any collected contact reports having the sender's number; it holds no
 * per-rule data. Like ContactValidator, it registers on the default EventBus and requests contacts
 * in its constructor, and onContactsDone releases any waiting init callback. Nothing is persisted:
 * saveToDb returns -1 and mergeWith does nothing.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;

public class KnownValidator implements IValidator {

    private static final long serialVersionUID = 1827623344534587L;
    private boolean isQueryingContacts = true;
    private Action0 mCallback;

    @Nullable
    public static KnownValidator readFrom(@NonNull Context context) {
        // Creates a new instance on every call; the context is used only for its content resolver.
        return new KnownValidator(context);
    }

    private KnownValidator(@NonNull Context context) {
        super();
        EventBus.getDefault().register(this);
        ContactDataCollector.requestContacts(context.getContentResolver());
    }

    @Override
    public Boolean call(SMSMessage smsMessage) {
        return isInContacts(smsMessage);
    }

    private boolean isInContacts(SMSMessage smsMessage) {
        final String number = smsMessage.getNumber();
        for (Contact contact : ContactDataCollector.getCollectedContacts())
        {
            // Any contact holding the number matches, whatever its name.
            if (contact.hasNumber(number))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public long saveToDb(boolean isNew) {
        // No record is written; -1 is returned as the validator id, and Rule.saveToDb passes it on
        // to DBRule.
        return -1;
    }

    @Override
    public boolean isSimilarTo(IValidator another) {
        return another instanceof KnownValidator;
    }

    @Override
    public void mergeWith(IValidator another) {
        // Do nothing
    }

    @Override
    public void setInitDoneCallback(@NonNull Action0 callback) {
        // The test and the store hold this validator's lock, so onContactsDone cannot slip in
        // between them.
        synchronized (this) {
            // While contacts are loading, only one callback is kept, and a later call replaces the
            // earlier one.
            if (isQueryingContacts) {
                mCallback = callback;
                return;
            }
        }
        callback.call();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onContactsDone(EventContactsLoaded eventContactsLoaded) {
        // Unregistering here means the event is handled once; the callback then runs outside the
        // lock.
        EventBus.getDefault().unregister(this);
        final Action0 callback;
        synchronized (this) {
            isQueryingContacts = false;
            callback = mCallback;
        }
        if (callback != null) {
            callback.call();
        }
    }

}
