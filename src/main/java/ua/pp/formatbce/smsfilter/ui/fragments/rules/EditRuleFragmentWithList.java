/*
 * Provides an abstract rule editor whose value is a list of strings, each shown as a deletable
 * chip in a flow layout. Subclasses supply the ids of the chip container, the input field and the
 * add button. readViews wires the button and the keyboard Done action to add, then loads the items
 * already stored in the rule's ListValidator, followed by any strings passed in the "param_data"
 * argument. Every entry is cleaned, de-duplicated and kept sorted in mItems, and its chip is
 * tagged with the same string so that removeItem can find it. Before the superclass saves, any
 * text still left in the input is taken in as an item.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.ListValidator;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public abstract class EditRuleFragmentWithList extends EditRuleFragment {

    private FlowLayout mContent;
    EditText mAddET;
    /**
     * Holds the cleaned, unique values and is re-sorted after each insert. Chips are appended to
     * mContent in arrival order, so the on-screen order can differ from this list's order.
     */
    final List<String> mItems = new ArrayList<>();

    @CallSuper
    @Override
    protected void readViews(@NonNull View layout) {
        mContent = ViewUtils.findById(layout, getContentViewId());
        mAddET = ViewUtils.findById(layout, getEditTextId());
        ViewUtils.findById(layout, getAddButtonId()).setOnClickListener(v -> add(mAddET.getText().toString()));
        mAddET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String input = mAddET.getText().toString();
                add(input);
                // Returning true consumes the Done action only when there was text. Empty input
                // returns false, so the keyboard's default Done handling still runs.
                return !input.isEmpty();
            }
            return false;
        });
        // Items that already belong to the rule are added with setUpdated false, so opening an
        // existing rule does not count as an edit.
        if (mRule != null && mRule.getValidator() instanceof ListValidator) {
            for (String item : ((ListValidator) mRule.getValidator()).getItems()) {
                addItem(item, false);
            }
        }
        // Strings handed in through the arguments count as new edits, so each one that is added
        // marks the rule updated.
        ArrayList<String> arrayList = getArguments().getStringArrayList("param_data");
        if(arrayList != null) {
            for(String s : arrayList) {
                addItem(s, true);
            }
        }
    }

    @IdRes
    protected abstract int getContentViewId();

    @IdRes
    protected abstract int getEditTextId();

    @IdRes
    protected abstract int getAddButtonId();

    private void add(final String input) {
        if(input.isEmpty()) {
            return;
        }
        // The field is cleared only after the empty check, and before any item is added.
        mAddET.setText("");
        if(splitInput()) {
            // Splits on single spaces, and each piece that is added marks the rule updated. "a  b"
            // yields "a", "", "b", and addItem drops the empty piece.
            String[] split = input.split(" ");
            for(int i = 0; i < split.length; i++) {
                addItem(split[i], true);
            }
        } else {
            addItem(input, true);
        }
    }

    /**
     * Subclasses return true to have space-separated input added as several items.
     */
    protected boolean splitInput() {
        return false;
    }

    void addItem(String str, boolean setUpdated) {
        if(str == null) {
            return;
        }
        // Example: " +380,12; " trims to "+380,12;" and loses the comma and the semicolon, giving
        // "+38012".
        String value = str.trim().replace(",", "").replace(";", "");
        // Blank or duplicate values return here, before setUpdated, so they leave the rule's
        // updated state unchanged.
        if(TextUtils.isEmpty(value) || mItems.contains(value)) {
            return;
        }
        mItems.add(value);
        Collections.sort(mItems);
        View item = LayoutInflater.from(getContext()).inflate(R.layout.deletable_string, mContent, false);
        TextView text = ViewUtils.findById(item, R.id.string);
        text.setTextColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_PRIMARY_DARK)));
        text.setText(value);
        ViewUtils.findById(item, R.id.del).setOnClickListener(v -> removeItem(value));
        // The tag equals the stored value, which lets removeItem find this chip through
        // findViewWithTag.
        item.setTag(value);
        mContent.addView(item);
        if(setUpdated) {
            setUpdated();
        }
    }

    void removeItem(String s) {
        mItems.remove(s);
        mContent.removeView(mContent.findViewWithTag(s));
        setUpdated();
    }

    @Override
    protected void tryToSaveRule(Context context) {
        // Text typed but never added is kept as an item. It is added with setUpdated false because
        // wasUpdated already counted the non-empty field.
        String s = mAddET.getText().toString();
        mAddET.setText("");
        addItem(s, false);
        super.tryToSaveRule(context);
    }

    @Override
    protected boolean wasUpdated() {
        // Unsent text in the input field counts as a pending change.
        return super.wasUpdated() || !mAddET.getText().toString().isEmpty();
    }

}
