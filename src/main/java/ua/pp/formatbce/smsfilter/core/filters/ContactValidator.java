/*
 * Matches an SMS when a collected contact whose name is among this validator's items reports
 * having the sender's number. The constructor registers the object on the default EventBus and
 * asks ContactDataCollector for contacts. onContactsDone then clears the querying flag and runs
 * any callback that setInitDoneCallback stored. readFrom rebuilds the validator from a stored
 * DBContactsValidator and keeps that record, so saveToDb updates it instead of inserting a new
 * one.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DBContactsValidator;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;

public class ContactValidator extends ListValidator {

    private static final long serialVersionUID = 18276623344534587L;
    private boolean isQueryingContacts = true;
    private Action0 mCallback;

    private DBContactsValidator dbValidator;

    @Nullable
    static ContactValidator readFrom(@NonNull Object validator, Context context) {
        if (validator instanceof DBContactsValidator) {
            final DBContactsValidator contactsValidator = (DBContactsValidator) validator;
            final Set<String> dbContacts = contactsValidator.get();
            // An empty or missing stored set deletes the record and yields null, and Rule.read
            // then deletes the owning rule as well.
            if (dbContacts == null || dbContacts.isEmpty()) {
                contactsValidator.delete();
                return null;
            }
            final ContactValidator contactValidator = new ContactValidator(context, dbContacts);
            contactValidator.dbValidator = contactsValidator;
            return contactValidator;
        }
        return null;
    }

    public static ContactValidator createFrom(Context context, @NonNull Set<String> data) {
        // Returns null when no context is given, since the constructor needs its content resolver.
        return context == null ? null : new ContactValidator(context, data);
    }

    private ContactValidator(@NonNull Context context, @NonNull Set<String> data) {
        super(data);
        // Registration comes before the contacts request. Because the subscription is sticky, a
        // sticky EventContactsLoaded posted earlier is still delivered here.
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
            // Both tests must pass. Example: with items {Home}, a number stored under contact Home
            // matches, while the same number stored under another name does not.
            if (mItems.contains(contact.getName()) && contact.hasNumber(number))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public long saveToDb(boolean isNew) {
        boolean doSave = true;
        if (dbValidator == null) {
            dbValidator = new DBContactsValidator(mItems);
        } else {
            // Once a record exists, it is saved only when set reports a change or isNew is true;
            // otherwise the stored id is returned.
            doSave = dbValidator.set(mItems) || isNew;
        }
        if (doSave) {
            return dbValidator.save();
        } else {
            return dbValidator.getId();
        }
    }

    @Override
    public boolean isSimilarTo(IValidator another) {
        return another instanceof ContactValidator;
    }

    @Override
    public void setInitDoneCallback(@NonNull Action0 callback) {
        // Runs the callback now if the contacts are already loaded. Otherwise it keeps a single
        // pending callback, and a later call replaces it. The test and the store hold this
        // validator's lock, so onContactsDone cannot slip in between them.
        synchronized (this) {
            if (isQueryingContacts) {
                mCallback = callback;
                return;
            }
        }
        callback.call();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onContactsDone(EventContactsLoaded eventContactsLoaded) {
        // Unregistering first means this validator handles the loaded event only once.
        EventBus.getDefault().unregister(this);
        final Action0 callback;
        synchronized (this) {
            isQueryingContacts = false;
            callback = mCallback;
        }
        // The callback runs after the lock is released, so it never executes while this
        // validator's monitor is held.
        if (callback != null) {
            callback.call();
        }
    }

}
