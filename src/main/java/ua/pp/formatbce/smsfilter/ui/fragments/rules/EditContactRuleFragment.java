/*
 * Edits a rule that matches senders by contact name, using an autocomplete field that offers
 * collected contacts. Picking a suggestion adds that contact's name to the list. Typing a name and
 * pressing Done adds the raw text and shows a snackbar whose Cancel undoes the addition.
 * getValidator turns the list, plus any text still in the field, into a ContactValidator.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.ContactValidator;
import ua.pp.formatbce.smsfilter.core.filters.IValidator;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.ui.misc.ContactsAdapter;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class EditContactRuleFragment extends EditRuleFragmentWithList {
    @Override
    protected void readViews(@NonNull View v) {
        super.readViews(v);
        // The field must be an AppCompatAutoCompleteTextView in this layout, or this cast throws
        // ClassCastException.
        AppCompatAutoCompleteTextView mAddET = (AppCompatAutoCompleteTextView) this.mAddET;
        // The adapter gets its own copy of the collected contacts. The first lambda decides
        // whether a contact is offered for the given text: names already in mItems are skipped,
        // and a name matches when its lower-cased form contains the text. For example, "Anna"
        // matches "ann", but "Ann" only matches if the caller lower-cases the text first.
        mAddET.setAdapter(new ContactsAdapter<>(getContext(), new ArrayList<>(ContactDataCollector.getCollectedContacts()),
                (item, text) -> !mItems.contains(item.getName()) && item.getName().toLowerCase(Locale.getDefault()).contains(text),
                (view, item) -> {
                    final ImageView mImage = ViewUtils.findById(view, R.id.image);
                    final TextView mTitle = ViewUtils.findById(view, R.id.title);
                    final TextView mSubtitle = ViewUtils.findById(view, R.id.subtitle);
                    mTitle.setText(item.getName());
                    // The subtitle is the numbers label followed by how many numbers the contact
                    // has, so a contact with 3 numbers shows the label and "3".
                    mSubtitle.setText(getString(R.string.numbers) + " " + String.valueOf(item.getNumbers().size()));

                    ViewUtils.loadImage(getContext(), item, mImage, R.drawable.ic_person);
                }
        ));
        // Only the contact's name is stored, not its numbers. The field is cleared afterwards so
        // getValidator does not add the same text again as pending input.
        mAddET.setOnItemClickListener((parent, view, position, id) -> {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAddET.getWindowToken(), 0);
            addItem(((Contact) parent.getAdapter().getItem(position)).getName(), true);
            mAddET.setText("");
        });
        // Done adds whatever was typed, without checking it against a contact. The handler returns
        // true to consume Done; other actions return false so their default handling still runs.
        mAddET.setOnEditorActionListener((v1, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAddET.getWindowToken(), 0);
                        final String text = mAddET.getText().toString();
                        addItem(text, true);
                        // Once the fragment's view is gone the snackbar is skipped, but the text
                        // has already been added and the field is still cleared.
                        if (getView() != null) {
                            Snackbar snackbar = Snackbar.make(getView(), getString(R.string.warning) + "\n" + getString(R.string.added_name_not_confirmed), Snackbar.LENGTH_SHORT).setAction(R.string.cancel,
                                    v2 -> {
                                        // Cancel reverses the Done action: it removes the exact
                                        // text that was added and puts it back in the field for
                                        // editing.
                                        removeItem(text);
                                        mAddET.setText(text);
                                    }
                            );
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_SNACKBAR_BACKGROUND)));
                            snackbar.show();
                        }
                        mAddET.setText("");
                        return true;
                    }
                    return false;
                }
        );
    }

    @Nullable
    @Override
    protected IValidator getValidator() {
        // Unlike the keyword fragment, the pending field text is appended to mItems itself. Each
        // call can therefore add it to the list again; the HashSet copy keeps the validator free
        // of duplicates. An empty list and an empty field give null.
        final String text = mAddET.getText().toString().trim();
        if (!text.isEmpty()) mItems.add(text);
        return mItems.isEmpty() ? null : ContactValidator.createFrom(getContext(), new HashSet<>(mItems));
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
        return R.layout.contacts_rule_view;
    }
}
