/*
 * Base for validators backed by a set of strings. mItems is the given set itself, and mergeWith
 * adds another list validator's items into it.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import java.util.Collection;
import java.util.Set;

public abstract class ListValidator implements IValidator {
    final Set<String> mItems;

    ListValidator(Set<String> data) {
        mItems = data;
    }

    public Collection<String> getItems() {
        return mItems;
    }

    @Override
    public void mergeWith(IValidator another) {
        try {
            ListValidator lv = (ListValidator) another;
            mItems.addAll(lv.getItems());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
