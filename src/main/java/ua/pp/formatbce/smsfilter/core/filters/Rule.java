/*
 * Represents one filtering rule: a mode, a priority, an enabled flag, a Filter type and the
 * IValidator that tests messages. read turns a stored DBRule into a Rule and deletes records it
 * cannot rebuild. create and setPriority write through saveToDb, which saves the validator first
 * and puts the returned id into the DBRule. check adds the rule to a message when its validator
 * matches, and compareTo orders rules for selection. The nested Filter enum maps each stored key
 * to a validator reader, a stored validator class name and an editing fragment.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DBContactsValidator;
import ua.pp.formatbce.smsfilter.model.db.DBKeywordsValidator;
import ua.pp.formatbce.smsfilter.model.db.DBNumbersValidator;
import ua.pp.formatbce.smsfilter.model.db.DBRule;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditContactRuleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditKeywordRuleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditKnownRuleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditNumberRuleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditRuleFragment;

@SuppressWarnings({"WeakerAccess"})
public class Rule implements Comparable<Rule>, Serializable {

    // Modes
    public static final int MODE_STARRED = -1;
    public static final int MODE_TRASHED = -2;
    public static final int MODE_ALLOW = 1;
    public static final int MODE_DENY = 2;

    @IntDef(value = {MODE_ALLOW, MODE_DENY, MODE_STARRED, MODE_TRASHED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    private final String name;
    private final int mode;
    // Lower numbers sort first in compareTo; the value changes only through setPriority, which
    // saves the change.
    private int priority;
    private boolean enabled;

    private final Filter filter;
    private final IValidator validator;

    // Link to the stored record; it is null until the rule is first read or saved. equals and
    // hashCode depend on it.
    private DBRule dbRule;

    private static final long serialVersionUID = 18276234534587L;

    private Rule(
            @Mode int mode,
            int priority,
            @NonNull String name,
            @Nullable Filter filter,
            @Nullable IValidator validator,
            boolean enabled) {
        this.mode = mode;
        this.name = name;
        this.filter = filter;
        this.validator = validator;
        this.priority = priority;
        this.enabled = enabled;
    }

    /**
     * Create new instance of this class from {@link DBRule} class.
     * Ensures that validator instance in the {@link IValidator} field will not be {@code null}.
     *
     * @param context for setting up {@link ContactValidator} if needed
     * @param rule    rule to derive this class instance from
     * @return new {@link Rule} instance
     */
    @Nullable
    static Rule read(@NonNull Context context, @NonNull DBRule rule) {
        // A key with no matching Filter cannot be interpreted, so the row is deleted rather than
        // kept.
        final Filter filter = Filter.getByKey(rule.getFilter());
        if (filter == null) {
            rule.delete();
            return null;
        }
        Object validatorObject = rule.getValidator();
        // For KNOWN, the stored object is ignored and a new KnownValidator is built. The other
        // filters return null for a validator record that is missing, empty or of another type.
        final IValidator validator = filter.readValidator(context, validatorObject);

        if (validator == null) {
            // Deleting both records stops the same unreadable rule from being loaded again.
            if (validatorObject != null) {
                ((SugarRecord) validatorObject).delete();
            }
            rule.delete();
            return null;
        }
        final Rule returned = new Rule(rule.getMode(), rule.getPriority(), rule.getName(), filter, validator, rule.isEnabled());
        // Keeping the DBRule lets later saves update this row instead of inserting a new one.
        returned.dbRule = rule;
        return returned;
    }

    /**
     * Pass init callback to validator, so it is called once the validator is initialized.
     *
     * @param callback to be called when validator is initialized
     */
    void addInitCallback(@NonNull Action0 callback) {
        // Without a validator there is nothing to wait for, so the callback runs at once.
        if (validator != null) {
            validator.setInitDoneCallback(callback);
        } else {
            callback.call();
        }
    }

    /**
     * Create and save new Rule instance to SugarDB.
     *
     * @param oldRule       old version if rule is written into existing one
     * @param mode          one of the MODE_* consts
     * @param priority      rule priority
     * @param name          for rule list in UI
     * @param filter        selected filter type
     * @param validator     corresponding to selected filter
     * @param enabled       initial state
     * @return SAVED rule {@link Rule}, {@code null} if validator or filter is {@code null}
     */
    @Nullable
    static Rule create(
            @Nullable Rule oldRule,
            @Mode int mode,
            int priority,
            @NonNull String name,
            @Nullable Filter filter,
            @Nullable IValidator validator,
            boolean enabled) {
        // Reusing the old rule's DBRule makes the save overwrite that row. For the list
        // validators, isNew true also forces their own record to be saved.
        final Rule rule = new Rule(mode, priority, name, filter, validator, enabled);
        if (oldRule != null) {
            rule.dbRule = oldRule.dbRule;
        }
        // Returns null, after deleting any reused row, when the filter or validator is missing.
        return rule.saveToDb(true);
    }

    void setPriority(int priority) {
        // Writing only on a real change avoids a needless save. With isNew false, a validator that
        // already has a record saves it only if set reports a change.
        if (this.priority != priority) {
            this.priority = priority;
            saveToDb(false);
        }
    }

    int getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public Filter getFilter() {
        return filter;
    }

    @ColorRes
    public int getTextColor() {
        // Disabled rules show gray whatever their mode; enabled rules are green for MODE_ALLOW and
        // red for any other mode.
        if (!enabled) {
            return R.color.darkGray;
        }
        return mode == MODE_ALLOW ? R.color.green : R.color.red;
    }

    @Mode
    public int getMode() {
        return mode;
    }

    public IValidator getValidator() {
        return validator;
    }

    private Rule saveToDb(boolean isNew) {
        // A rule without a filter or validator cannot be stored, so any existing row is removed
        // and null is returned.
        if (filter == null || validator == null) {
            if (dbRule != null) {
                dbRule.delete();
            }
            return null;
        }
        // The validator is saved first. Its returned id is stored in the DBRule together with the
        // class name of the validator record.
        if (dbRule == null) {
            dbRule = new DBRule(
                    name,
                    filter.getKey(),
                    mode,
                    priority,
                    enabled,
                    validator.saveToDb(isNew),
                    filter.getDbValidatorClass());
        } else {
            // Updating the existing record keeps its identity, which equals and hashCode rely on.
            dbRule.set(
                    name,
                    filter.getKey(),
                    mode,
                    priority,
                    enabled,
                    validator.saveToDb(isNew),
                    filter.getDbValidatorClass());
        }
        dbRule.save();
        return this;
    }

    void check(SMSMessage smsMessage) {
        // A matching rule is only recorded on the message; nothing else happens here.
        if (validator != null && validator.call(smsMessage)) {
            smsMessage.addRule(this);
        }
    }

    void deleteFromDb() {
        if (dbRule != null) {
            dbRule.delete();
        }
    }

    void mergeValidator(@Nullable IValidator another) {
        // Merges only validators that report similarity; for keywords, this also requires the same
        // exactness and no all-words mode.
        if (another != null && validator != null && validator.isSimilarTo(another)) {
            validator.mergeWith(another);
        }
    }

    @Override
    public String toString() {
        // Example: a rule named Work in MODE_DENY gives "Work (DENY)".
        return new StringBuilder()
                .append(name)
                .append(" (")
                .append(mode == MODE_ALLOW ? "ALLOW" : "DENY")
                .append(")")
                .toString();
    }

    /**
     * Comparison is used for selecting if this rule should be applied according to priority
     *
     * @param another rule to compare with
     * @return if this rule has higher priority (-1), if another has higher (1), or 0 for the same
     * state and priority.
     */
    @Override
    public int compareTo(@NonNull Rule another) {
        // Enabled rules come before disabled ones. Within the same state, the lower priority
        // number comes first, and the same priority gives 0. Example: enabled priority 5 against
        // disabled priority 1 gives -1.
        if (another != null && enabled == another.enabled && priority == another.priority) return 0;
        // Example: two enabled rules with priorities 2 and 5 give -1 from the first and 1 from the
        // second.
        return another != null && (enabled == another.enabled ? priority <= another.priority : enabled) ? -1 : 1;
    }

    @Override
    public int hashCode() {
        // An unsaved rule hashes to mode * 17, for example 34 for MODE_DENY.
        return mode * 17 + (dbRule == null ? 0 : dbRule.hashCode());
    }

    @Override
    public boolean equals(Object another) {
        // Equality means sharing the same stored row, so an unsaved rule equals nothing, not even
        // itself.
        return another instanceof Rule &&
                dbRule != null && dbRule.equals(((Rule)another).dbRule);
    }

    boolean isSimilarTo(Rule another) {
        // Similar rules are distinct rows with the same filter and mode whose validators report
        // similarity.
        return !this.equals(another) &&
                another.filter == filter &&
                another.mode == mode &&
                validator != null &&
                validator.isSimilarTo(another.validator);
    }

    // Each constant's key is the value DBRule stores. Keys do not follow declaration order:
    // CONTACT has 3 and KNOWN has 2.
    public enum Filter {
        NUMBER(0) {
            @Nullable
            @Override
            public IValidator readValidator(@NonNull Context context, @Nullable Object validator) {
                // Returns null when no validator record was stored, which makes Rule.read delete
                // the rule.
                return validator == null ? null : NumbersValidator.readFrom(validator);
            }

            @Nullable
            @Override
            public String getDbValidatorClass() {
                return DBNumbersValidator.class.getName();
            }

            @NonNull
            @Override
            public EditRuleFragment createFragment() {
                return new EditNumberRuleFragment();
            }

            @Override
            @StringRes
            public int getExplanation() {
                return R.string.explanation_number_allow;
            }

            @Override
            public int getNameRes() {
                return R.string.by_num;
            }
        },
        KEYWORD(1) {
            @Nullable
            @Override
            public IValidator readValidator(@NonNull Context context, @Nullable Object validator) {
                // As with NUMBER, the result is null when nothing was stored.
                return validator == null ? null : KeywordsValidator.readFrom(validator);
            }

            @Nullable
            @Override
            public String getDbValidatorClass() {
                return DBKeywordsValidator.class.getName();
            }

            @NonNull
            @Override
            public EditRuleFragment createFragment() {
                return new EditKeywordRuleFragment();
            }

            @Override
            @StringRes
            public int getExplanation() {
                return R.string.explanation_keyword_allow;
            }

            @Override
            public int getNameRes() {
                return R.string.by_keyword;
            }
        },
        CONTACT(3) {
            @Nullable
            @Override
            public IValidator readValidator(@NonNull Context context, @Nullable Object validator) {
                // Passes the context so the rebuilt ContactValidator can request contacts.
                return validator == null ? null : ContactValidator.readFrom(validator, context);
            }

            @Nullable
            @Override
            public String getDbValidatorClass() {
                return DBContactsValidator.class.getName();
            }

            @NonNull
            @Override
            public EditRuleFragment createFragment() {
                return new EditContactRuleFragment();
            }

            @Override
            @StringRes
            public int getExplanation() {
                return R.string.explanation_contacts_allow;
            }

            @Override
            public int getNameRes() {
                return R.string.by_name;
            }
        },
        KNOWN(2) {
            @Nullable
            @Override
            public IValidator readValidator(@NonNull Context context, @Nullable Object validator) {
                // Needs no stored data, so the validator argument is ignored and a new
                // KnownValidator is created on each call.
                return KnownValidator.readFrom(context);
            }

            @Nullable
            @Override
            public String getDbValidatorClass() {
                // No validator record exists for this filter, so the DBRule gets a null class name
                // together with the -1 id from KnownValidator.saveToDb.
                return null;
            }

            @NonNull
            @Override
            public EditRuleFragment createFragment() {
                return new EditKnownRuleFragment();
            }

            @Override
            @StringRes
            public int getExplanation() {
                return R.string.explanation_known_allow;
            }

            @Override
            public int getNameRes() {
                return R.string.all_known;
            }

            @Override
            public boolean isDefault() {
                // The only filter that reports itself as default.
                return true;
            }
        };

        final int key;

        Filter(int key) {
            this.key = key;
        }

        /**
         * Linear search by stored key, not by ordinal; an unknown key gives null. Example: key 2
         * gives KNOWN, and key 5 gives null.
         */
        public static Filter getByKey(int key) {
            for (Filter f : Filter.values()) {
                if (f.key == key) {
                    return f;
                }
            }
            return null;
        }

        @StringRes
        abstract public int getNameRes();

        /**
         * Get validator instance from SugarDB.
         *
         * @param context   if filter is {@link #CONTACT}, then {@link ContactValidator} need it
         * @param validator corresponding DB class
         * @return validator instance
         */
        @Nullable
        abstract public IValidator readValidator(@NonNull Context context, @Nullable Object validator);

        /**
         * Create fragment for editing rule.
         *
         * @return fragment to be used
         */
        @NonNull
        abstract public EditRuleFragment createFragment();

        @StringRes
        abstract public int getExplanation();

        /**
         * Class name of the DB record that holds this filter's validator data, as stored in
         * DBRule; null when the filter keeps none.
         */
        @Nullable
        abstract public String getDbValidatorClass();

        public int getKey() {
            return key;
        }

        public boolean isDefault() {
            return false;
        }
    }
}
