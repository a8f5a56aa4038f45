/*
 * Matches an SMS whose sender number appears in a stored set of numbers. When
 * StringUtils.isRecipientReachable accepts the sender, entries are compared with
 * PhoneNumberUtils.compare; other senders must equal an entry exactly. readFrom rebuilds an
 * instance from a stored DBNumbersValidator and keeps that record, so saveToDb updates it.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Set;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DBNumbersValidator;
import ua.pp.formatbce.smsfilter.utils.StringUtils;

public class NumbersValidator extends ListValidator {

    private static final long serialVersionUID = 238276234534587L;

    private DBNumbersValidator dbValidator;

    @Nullable
    static NumbersValidator readFrom(@NonNull Object validator) {
        if (validator instanceof DBNumbersValidator) {
            DBNumbersValidator dbNumbersValidator = (DBNumbersValidator) validator;
            Set<String> dbNumbers = dbNumbersValidator.get();
            // An empty or missing stored set deletes the record and returns null, and the owning
            // rule is then deleted too.
            if (dbNumbers == null || dbNumbers.isEmpty()) {
                dbNumbersValidator.delete();
                return null;
            }
            NumbersValidator numbersValidator = new NumbersValidator(dbNumbers);
            numbersValidator.dbValidator = dbNumbersValidator;
            return numbersValidator;
        }
        return null;
    }

    public NumbersValidator(@NonNull Set<String> data) {
        super(data);
    }

    @Override
    public Boolean call(SMSMessage smsMessage) {
        final String number = smsMessage.getNumber();
        final boolean numberReachable = StringUtils.isRecipientReachable(number);

        // Iterating over a copy means items added to mItems during the loop do not affect this
        // pass.
        final ArrayList<String> numbers = new ArrayList<>(mItems);

        for (final String num : numbers) {
            if (numberReachable) {
                // A reachable sender is compared only with reachable entries, so a non-reachable
                // entry never matches it, even with an identical string.
                if (StringUtils.isRecipientReachable(num) && PhoneNumberUtils.compare(num, number)) {
                    return true;
                }
            } else if (num.equals(number)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public long saveToDb(boolean isNew) {
        boolean doSave = true;
        if (dbValidator == null) {
            dbValidator = new DBNumbersValidator(mItems);
        } else {
            // Saved again only when set reports a change or isNew is true; otherwise the stored id
            // is returned.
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
        return another instanceof NumbersValidator;
    }

    @Override
    public void setInitDoneCallback(@NonNull Action0 callback) {
        callback.call();
    }

}
