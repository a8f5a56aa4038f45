/*
 * Edits a rule that matches sender numbers, with the list handling inherited from
 * EditRuleFragmentWithList. getValidator builds a NumbersValidator from the listed numbers and any
 * text still in the field.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.support.annotation.Nullable;

import java.util.HashSet;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.IValidator;
import ua.pp.formatbce.smsfilter.core.filters.NumbersValidator;

public class EditNumberRuleFragment extends EditRuleFragmentWithList {

    @Nullable
    @Override
    protected IValidator getValidator() {
        final String text = mAddET.getText().toString().trim();
        // The pending text is appended to mItems itself, so repeated calls can add it again; the
        // HashSet copy removes such duplicates.
        if (!text.isEmpty()) mItems.add(text);
        return mItems.isEmpty() ? null : new NumbersValidator(new HashSet<>(mItems));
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
        return R.layout.number_rule_view;
    }
}
