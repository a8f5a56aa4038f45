/*
 * Edits a keyword rule, adding a list of words and two checkboxes that are turned into a
 * KeywordsValidator. Checking "all words" also checks "exact words" and locks it. getValidator
 * reads the list, any pending field text and both checkboxes, without changing the list.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;

import java.util.HashSet;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.IValidator;
import ua.pp.formatbce.smsfilter.core.filters.KeywordsValidator;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class EditKeywordRuleFragment extends EditRuleFragmentWithList {
    private CheckBox mOnlyAllWords;
    private CheckBox mExactWords;

    @Override
    protected void readViews(@NonNull View v) {
        super.readViews(v);
        mOnlyAllWords = ViewUtils.findById(v, R.id.cb_all_words);
        mExactWords = ViewUtils.findById(v, R.id.cb_exact_words);
        // The checkboxes take their starting state only from an existing keyword rule; a new rule,
        // or a rule with another validator, starts with both unchecked.
        final boolean isKeywords = mRule != null && mRule.getValidator() instanceof KeywordsValidator;
        mOnlyAllWords.setChecked(isKeywords && ((KeywordsValidator) mRule.getValidator()).onlyAllWords());
        mExactWords.setChecked(isKeywords && ((KeywordsValidator) mRule.getValidator()).isExactWords());
        // Restores the lock on "exact words" for a rule that was saved with "all words" on.
        mExactWords.setEnabled(!mOnlyAllWords.isChecked());

        // Checking "all words" forces "exact words" on, which also fires that box's listener.
        // Unchecking "all words" only re-enables "exact words" and leaves it checked.
        mOnlyAllWords.setOnCheckedChangeListener((view, isChecked) -> {
            setUpdated();
            if (isChecked) mExactWords.setChecked(true);
            mExactWords.setEnabled(!isChecked);
        });

        mExactWords.setOnCheckedChangeListener((view, isChecked) -> setUpdated());
    }

    @Nullable
    @Override
    protected IValidator getValidator() {
        // Pending field text becomes an entry of the validator, not of the list. The HashSet drops
        // duplicates, and an empty set yields no validator.
        final String text = mAddET.getText().toString().trim();
        final HashSet<String> items = new HashSet<>(mItems);
        if (!text.isEmpty()) items.add(text);
        return items.isEmpty() ? null :
                new KeywordsValidator(items, mExactWords.isChecked(), mOnlyAllWords.isChecked());
    }

    @Override
    protected int getAddButtonId() {
        return R.id.add;
    }

    @Override
    protected int getContentViewId() {
        return R.id.content;
    }

    @Override
    protected int getEditTextId() {
        return R.id.key_word;
    }

    @Override
    protected int getSpecificLayout() {
        return R.layout.keyword_rule_view;
    }

    /**
     * Among the list fragments shown, only this one overrides splitInput, here to true.
     */
    @Override
    protected boolean splitInput() {
        return true;
    }
}
