/*
 * Provides an ArrayAdapter over contacts with a type-ahead filter. The caller's full list is kept
 * in mAllContacts while the adapter shows a working copy. getFilter's Filter chooses matches with
 * the caller's predicate on a normalized query, then replaces the copy's contents with them. Rows
 * use the info_row layout and are filled by the caller's action.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Action2;
import rx.functions.Func2;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.utils.StringUtils;

public class ContactsAdapter<T extends Contact> extends ArrayAdapter<T> {

    private final List<T> mAllContacts;
    private final Func2<T, String, Boolean> mPredicate;
    private final Action2<View, T> mFillAction;
    private Filter mFilter;

    public ContactsAdapter(Context context, List<T> allContacts,
                           Func2<T, String, Boolean> predicate, Action2<View, T> fillAction) {
        // ArrayAdapter keeps the list it is given as its backing store. A copy is passed so that
        // clear and addAll in publishResults never empty mAllContacts.
        super(context, R.layout.info_row, new ArrayList<>(allContacts));
        // Only the reference is stored, so the caller's later changes to this list show up at the
        // next filtering.
        mAllContacts = allContacts;
        mPredicate = predicate;
        mFillAction = fillAction;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.info_row, parent, false);
        }
        mFillAction.call(convertView, getItem(position));
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The Filter is created on first use and the same instance is returned after that.
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    List<Contact> suggestions = new ArrayList<>();
                    // A null or empty query brings back every contact.
                    if(prefix == null || prefix.length() == 0) {
                        suggestions.addAll(mAllContacts);
                    } else {
                        Locale defaultLocale = Locale.getDefault();
                        // The query is lowercased in the default locale and passed through
                        // StringUtils.formatNumber. Each predicate call gets this processed text,
                        // never the raw prefix.
                        final String filterText = StringUtils.formatNumber(prefix.toString().toLowerCase(defaultLocale));
                        for(T contact : mAllContacts) {
                            if(mPredicate.call(contact, filterText)) {
                                suggestions.add(contact);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.count = suggestions.size();
                    filterResults.values = suggestions;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence prefix, FilterResults filterResults) {
                    // Runs on the UI thread. The shown copy is emptied and refilled with the
                    // matches, then one explicit redraw follows.
                    clear();
                    //noinspection unchecked
                    addAll((List<T>)filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }

}
