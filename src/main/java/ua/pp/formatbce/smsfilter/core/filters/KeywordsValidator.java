/*
 * Matches an SMS by comparing the words of its text against a keyword set. In any-word mode one
 * keyword is enough; in all-words mode every keyword must appear. With exact matching, the raw
 * text is compared to the keywords as given. Otherwise both sides go through
 * StringUtils.replaceSimilarAndToLowerCase, and the keyword side is precomputed in
 * withRemovedSimilar. readFrom rebuilds an instance from a stored DBKeywordsValidator and keeps
 * the record for later saves.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DBKeywordsValidator;
import ua.pp.formatbce.smsfilter.utils.StringUtils;

public class KeywordsValidator extends ListValidator {
    private final boolean exactWords;
    private final boolean onlyWithAllWords;

    /**
     * Normalized keyword forms, built from the keywords and again after a merge, and used only
     * when exact matching is off.
     */
    private final Set<String> withRemovedSimilar = new HashSet<>();

    private DBKeywordsValidator dbValidator;

    private static final long serialVersionUID = 1827623434534587L;

    @Nullable
    static KeywordsValidator readFrom(@NonNull Object validator) {
        if (validator instanceof DBKeywordsValidator) {
            DBKeywordsValidator dbKeywordsValidator = (DBKeywordsValidator) validator;
            Set<String> dbKeywords = dbKeywordsValidator.get();
            if (dbKeywords == null || dbKeywords.isEmpty()) {
                dbKeywordsValidator.delete();
                return null;
            }
            // The stored case-sensitivity flag becomes the exact-words argument.
            KeywordsValidator keywordsValidator = new KeywordsValidator(dbKeywords, dbKeywordsValidator.isCaseSensitive(), dbKeywordsValidator.allWords());
            keywordsValidator.dbValidator = dbKeywordsValidator;
            return keywordsValidator;
        }
        return null;
    }

    public KeywordsValidator(@NonNull Set<String> data, boolean isExactWords, boolean isNeedAllWords) {
        super(data);
        for (final String item : mItems) {
            withRemovedSimilar.add(StringUtils.replaceSimilarAndToLowerCase(item));
        }
        onlyWithAllWords = isNeedAllWords;
        // All-words mode forces exact matching, so such a rule compares raw text with raw
        // keywords. Example: isExactWords false and isNeedAllWords true give exactWords true.
        exactWords = isExactWords || onlyWithAllWords;
    }

    @Override
    public Boolean call(SMSMessage smsMessage) {
        final String text = exactWords ? smsMessage.getText() : StringUtils.replaceSimilarAndToLowerCase(smsMessage.getText());
        // Example: "Hi, bank-card" splits into [Hi, bank, card]. A keyword that contains a space
        // or hyphen can never equal a single token. Letters and digits of every script count as
        // word characters.
        final List<String> messageWords = Arrays.asList(text.split("[^\\p{L}\\p{M}\\p{Nd}_]+"));
        final Set<String> keywords = exactWords ? mItems : withRemovedSimilar;

        // Any-word mode returns true at the first keyword found; all-words mode returns false at
        // the first keyword missing. Example with keywords {bank, card}: the text "Hi, bank-card"
        // passes in either mode, while "Hi, bank" fails in all-words mode.
        for (final String keyword : keywords) {
            if (onlyWithAllWords) {
                if (!messageWords.contains(keyword)) {
                    return false;
                }
            } else {
                if (messageWords.contains(keyword)) {
                    return true;
                }
            }
        }
        // Reached only when no early return fired. The result is true in all-words mode and false
        // in any-word mode, and the same holds for an empty keyword set.
        return onlyWithAllWords;
    }

    @Override
    public long saveToDb(boolean isNew) {
        boolean doSave = true;
        if (dbValidator == null) {
            dbValidator = new DBKeywordsValidator(mItems, exactWords, onlyWithAllWords);
        } else {
            // A stored record is saved only when set reports a change or isNew is true.
            doSave = dbValidator.set(mItems, exactWords, onlyWithAllWords) || isNew;
        }
        if (doSave) {
            return dbValidator.save();
        } else {
            return dbValidator.getId();
        }
    }

    public boolean isExactWords() {
        return exactWords;
    }

    public boolean onlyAllWords() {
        return onlyWithAllWords;
    }

    @Override
    public boolean isSimilarTo(IValidator another) {
        // Only any-word validators with the same exactness count as similar, so an all-words rule
        // is never merged.
        return another instanceof KeywordsValidator
                && !onlyWithAllWords && !((KeywordsValidator)another).onlyWithAllWords
                && ((KeywordsValidator) another).exactWords == exactWords;
    }

    @Override
    public void mergeWith(IValidator another) {
        super.mergeWith(another);
        // Adds the normalized form of every item, including items already present, so the set
        // covers the merged keywords.
        for (final String item : mItems) {
            withRemovedSimilar.add(StringUtils.replaceSimilarAndToLowerCase(item));
        }
    }

    @Override
    public void setInitDoneCallback(@NonNull Action0 callback) {
        callback.call();
    }

}
