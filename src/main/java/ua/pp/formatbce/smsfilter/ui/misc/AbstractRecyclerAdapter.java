/*
 * Base RecyclerView adapter that holds every item in allItems and shows the subset in
 * displayingItems. That subset must pass both the subclass's main filter and the user-chosen
 * Filter, and is ordered by the chosen Sorting, with the subclass's default comparator breaking
 * ties. Data comes in through notifyAllItemsChanged, notifyItemsChanged, notifyItemsRemoved and
 * clear. These change the lists while holding the displayingItems lock and post the RecyclerView
 * notifications through a main-thread Handler. A row click either moves the single selection,
 * toggles the item during multi-choice, or calls the listener. Separate callbacks report the shown
 * count and the chosen list.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class AbstractRecyclerAdapter<T extends AbstractRecyclerAdapter.IdProvider, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    /**
     * Selection modes. In SELECTION_NO, clicks only reach the listener; SELECTION_ONE tracks one
     * highlighted row; SELECTION_MULTI allows multi-choice when a choice callback is given.
     */
    public static final int SELECTION_NO = 0;
    static final int SELECTION_ONE = 1;
    static final int SELECTION_MULTI = 2;

    final DateFormat dateFormat;
    private final List<T> allItems;
    /**
     * Positions used by RecyclerView always index this list. Every method also uses it as the lock
     * guarding both lists.
     */
    private final List<T> displayingItems;

    private List<T> chosenItems;
    /**
     * Row index of the single selection, -1 for none. It moves only in SELECTION_ONE.
     */
    private int selectedPosition = -1;
    @Nullable
    private final IDataCallback<T> listener;
    @Nullable
    private final IDataCallback<Integer> onCountChangedCallback;
    @Nullable
    private final IDataCallback<List<T>> onChoiceChangedCallback;
    @Nullable
    private Sorting<T> sorting;
    @Nullable
    private Filter<T> filter;
    /**
     * Passed to each Sorting, and also used to reverse the default comparator when it breaks ties.
     */
    private boolean isDescending;
    private final int selectionMode;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected AbstractRecyclerAdapter(@SelectionMode int selectionMode,
                                      @Nullable IDataCallback<T> listener,
                                      @Nullable IDataCallback<Integer> onCountChangedCallback) {
        this(selectionMode, listener, onCountChangedCallback, null, null);
    }

    protected AbstractRecyclerAdapter(@SelectionMode int selectionMode,
                                      @Nullable IDataCallback<T> listener,
                                      @Nullable IDataCallback<Integer> onCountChangedCallback,
                                      @Nullable Sorting<T> sorting,
                                      @Nullable Filter<T> filter) {
        this(selectionMode, listener, onCountChangedCallback, null, sorting, filter);
    }

    AbstractRecyclerAdapter(@SelectionMode int selectionMode,
                            @Nullable IDataCallback<T> listener,
                            @Nullable IDataCallback<Integer> onCountChangedCallback,
                            @Nullable IDataCallback<List<T>> onChoiceChangedCallback,
                            @Nullable Sorting<T> sorting,
                            @Nullable Filter<T> filter) {
        super();
        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        // Stable ids require getItemId to return each item's own id, which it does through
        // IdProvider.
        setHasStableIds(true);
        this.allItems = new ArrayList<>();
        this.displayingItems = new ArrayList<>();
        // null: a new adapter is not in multi-choice.
        this.chosenItems = null;
        this.onCountChangedCallback = onCountChangedCallback;
        this.onChoiceChangedCallback = onChoiceChangedCallback;
        this.listener = listener;
        this.selectionMode = selectionMode;
        // Reports 0 here, since both lists start empty.
        notifyCountChanged();
        if(sorting != null) {
            sort(sorting);
        }
        if(filter != null) {
            filter(filter);
        }
    }

    public void sort(@Nullable Sorting<T> sorting) {
        // Sorting does not override equals, so only passing the same instance again is ignored; a
        // new instance with the same name still re-sorts.
        if(Objects.equals(sorting, this.sorting)) {
            return;
        }
        this.sorting = sorting;
        if(this.sorting != null) {
            // A newly chosen Sorting takes on the adapter's current direction.
            this.sorting.setDescending(isDescending);
        }
        reSort();
    }

    public void reSort() {
        sort(true);
    }

    void reFilter() {
        filter(true);
    }

    public void setDescendingSort(boolean isDescending) {
        if(this.isDescending == isDescending) {
            return;
        }
        this.isDescending = isDescending;
        if(sorting != null) {
            sorting.setDescending(this.isDescending);
        }
        reSort();
    }

    public void filter(@Nullable Filter<T> filter) {
        // Filter equality compares only the id-derived hash. A second Filter built with the same
        // id is therefore ignored, even when its predicate differs.
        if(Objects.equals(this.filter, filter)) {
            return;
        }
        this.filter = filter;
        reFilter();
    }

    protected abstract void onBindViewHolder(V holder, int position, @Nullable T item);

    /**
     * Subclass hook; null means there is no tie-breaking comparator.
     */
    Comparator<T> getDefaultSorting() {
        return null;
    }

    /**
     * Subclass hook; null means there is no always-applied filter.
     */
    Filter<T> getMainFilter() {
        return null;
    }

    private void sort(boolean notifyChange) {
        Comparator<T> sorting1 = this.sorting;
        Comparator<T> defaultSorting = getDefaultSorting();
        if(sorting1 == null && defaultSorting == null) {
            return;
        }
        // Example: if the Sorting finds two items equal (0), the default comparator returns -1 and
        // the order is descending, the result is 1. The Sorting already reverses itself through
        // its own flag.
        Comparator<T> compareSorting = (o1, o2) -> {
            int i = sorting1 == null ? 0 : sorting1.compare(o1, o2);
            if(i == 0 && defaultSorting != null) {
                i = defaultSorting.compare(o1, o2) * (isDescending ? -1 : 1);
            }
            return i;
        };
        synchronized (displayingItems) {
            // Returns with no sort and no notification when there is nothing to order.
            if(allItems.isEmpty()) {
                return;
            }
            Collections.sort(allItems, compareSorting);
            if(displayingItems.isEmpty()) {
                return;
            }
            Collections.sort(displayingItems, compareSorting);
            if(!notifyChange) {
                return;
            }
            handler.post(() -> {
                synchronized (displayingItems) {
                    // false: sorting reorders rows but does not change the count.
                    notifyDataSetChanged(false);
                }
            });
        }
    }

    private void filter(boolean notifyChange) {
        // Rebuilding the shown list changes positions, so any multi-choice is ended first.
        stopMultiChoice();
        synchronized (displayingItems) {
            displayingItems.clear();
            Filter<T> mainFilter = getMainFilter();
            if(filter != null || mainFilter != null) {
                // The shown list is copied in allItems order, so it keeps whatever order the last
                // sort gave allItems.
                for(T item : allItems) {
                    if(shouldBeShown(item, mainFilter)) {
                        displayingItems.add(item);
                    }
                }
            } else {
                displayingItems.addAll(allItems);
            }
            if(!notifyChange) {
                return;
            }
            handler.post(() -> {
                synchronized (displayingItems) {
                    notifyDataSetChanged(true);
                }
            });
        }
    }

    private boolean shouldBeShown(T item, Filter<T> mainFilter) {
        // A null filter accepts everything, so an item is shown only when both present predicates
        // accept it.
        boolean ok1 = (mainFilter == null || mainFilter.predicate.apply(item));
        boolean ok2 = (filter == null || filter.predicate.apply(item));
        return ok1 && ok2;
    }

    public void startMultiChoice() {
        startMultiChoice(null);
    }

    void startMultiChoice(@Nullable T itemToOffer) {
        // Multi-choice starts only in SELECTION_MULTI, only with a choice callback, and only when
        // it is not already active.
        if(selectionMode != SELECTION_MULTI
                || onChoiceChangedCallback == null
                || chosenItems != null) {
            return;
        }
        chosenItems = new ArrayList<>();
        // Redraws every row so each can show its choice state.
        notifyDataSetChanged(false);
        if(itemToOffer != null) {
            offerToMultiChoice(itemToOffer);
        } else {
            notifyChoiceChanged(null);
        }
    }

    public boolean stopMultiChoice() {
        // Returns whether multi-choice was active. Ending it sends the callback a null list.
        if(chosenItems == null) {
            return false;
        }
        chosenItems = null;
        notifyChoiceChanged(null);
        return true;
    }

    private void offerToMultiChoice(T item) {
        // Toggles the item: it is removed if present, otherwise added. The test uses the item's
        // own equals, not the id-based equals below.
        if(!chosenItems.remove(item)) {
            chosenItems.add(item);
        }
        notifyChoiceChanged(item);
    }

    boolean isInMultiChoiceMode() {
        return chosenItems != null;
    }

    boolean isChosen(T item) {
        return chosenItems != null && chosenItems.contains(item);
    }

    private void notifyChoiceChanged(T itemThatChanged) {
        if(selectionMode != SELECTION_MULTI || onChoiceChangedCallback == null) {
            return;
        }
        // The callback receives the live list, not a copy, and it is null after multi-choice
        // stops.
        onChoiceChangedCallback.call(chosenItems);
        handler.post(() -> {
            synchronized (displayingItems) {
                if(itemThatChanged == null) {
                    notifyDataSetChanged(false);
                } else {
                    // Redraws the item's row only; notifyItemChanged(T) would replace the item.
                    notifyItemChanged(positionOf(itemThatChanged));
                }
            }
        });
    }

    public List<T> getCurrentSelection() {
        // The live chosen list, or null when multi-choice is off.
        return chosenItems;
    }

    @Override
    public int getItemCount() {
        return displayingItems.size();
    }

    @Nullable
    public T getItem(int position) {
        // Out-of-range positions give null rather than throwing.
        return (position >= 0 && position < displayingItems.size()) ? displayingItems.get(position) : null;
    }

    public int positionOf(T item) {
        return displayingItems.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        if(position >= displayingItems.size()) {
            // Past the end it falls back to RecyclerView's default of no id. A null item gets -2.
            return super.getItemId(position);
        }
        T item = displayingItems.get(position);
        return item == null ? -2 : item.getId();
    }

    @Nullable
    public Sorting<T> getCurrentSorting() {
        return sorting;
    }

    @Nullable
    public Filter<T> getCurrentFilter() {
        return filter;
    }

    protected boolean equals(T a, T b) {
        // Matches by id, so notifyItemsChanged can swap an old instance for its updated copy.
        return (a == null && b == null) || (a != null && b != null && a.getId() == b.getId());
    }

    private void click(int position) {
        T item = displayingItems.get(position);
        // In SELECTION_ONE the clicked row is highlighted before the click is passed on.
        swapSelectedItem(position);
        if(chosenItems != null) {
            offerToMultiChoice(item);
        } else if(listener != null) {
            listener.call(item);
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull V holder, int position) {
        if(position >= displayingItems.size()) {
            return;
        }
        onBindViewHolder(holder, position, displayingItems.get(position));
        // The listener is set again on every bind, so it carries the position the row was last
        // bound at.
        holder.itemView.setOnClickListener(v -> click(position));
    }

    int getSelectedPosition() {
        // Outside SELECTION_ONE this always reports -1.
        return selectionMode == SELECTION_ONE ? selectedPosition : -1;
    }

    private void notifyCountChanged() {
        if(onCountChangedCallback != null) {
            onCountChangedCallback.call(displayingItems.size());
        }
    }

    private void swapSelectedItem(int newPosition) {
        // Example: moving the selection from 2 to 0 redraws rows 2 and 0. Moving to -1 redraws
        // only the old row.
        if(selectionMode != SELECTION_ONE || selectedPosition == newPosition) {
            return;
        }
        int oldPosition = selectedPosition;
        selectedPosition = newPosition;
        if(oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
        if(newPosition >= 0) {
            notifyItemChanged(newPosition);
        }
    }

    public void notifyAllItemsChanged(Collection<T> _allItems) {
        notifyAllItemsChanged(_allItems, -1);
    }

    public void notifyAllItemsChanged(Collection<T> _allItems, int newSelectedItemPosition) {
        // The lists change on the main thread only, so the view never reads them ahead of the
        // notification.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> notifyAllItemsChanged(_allItems, newSelectedItemPosition));
            return;
        }
        // Replacing the data changes what is chosen, so multi-choice ends.
        stopMultiChoice();
        synchronized (displayingItems) {
            allItems.clear();
            allItems.addAll(_allItems);
        }
        // Filtering and sorting run silently here, and the single posted block below notifies
        // once.
        filter(false);
        sort(false);
        handler.post(() -> {
            synchronized (displayingItems) {
                notifyDataSetChanged(true);
                // With no explicit position, the first row is selected when anything is shown. For
                // example, -1 with five rows shown selects row 0.
                swapSelectedItem(newSelectedItemPosition < 0 && !displayingItems.isEmpty() ? 0 : newSelectedItemPosition);
            }
        });
    }

    public void notifyItemChanged(T item) {
        // the list is modified by notifyItemsChanged, so it must be mutable
        notifyItemsChanged(new ArrayList<>(Collections.singletonList(item)));
    }

    /**
     * For each incoming item, removes the first entry in allItems with the same id and records it
     * if it was shown, then appends all incoming items. The caller's list is then cut down to the
     * items that pass the filters. The posted block swaps the old shown versions for the new ones,
     * selects row 0 if nothing is selected, reports the count only when it changed, then re-sorts
     * and redraws.
     */
    public void notifyItemsChanged(List<T> items) {
        synchronized (displayingItems) {
            Filter<T> mainFilter = getMainFilter();
            List<T> hadBeenShown = new ArrayList<>();
            for(T item : items) {
                Iterator<T> iterator = allItems.iterator();
                while(iterator.hasNext()) {
                    T current = iterator.next();
                    if(equals(current, item)) {
                        iterator.remove();
                        if(shouldBeShown(current, mainFilter)) {
                            hadBeenShown.add(current);
                        }
                        break;
                    }
                }
            }
            allItems.addAll(items);
            Iterator<T> iterator = items.iterator();
            while(iterator.hasNext()) {
                if(!shouldBeShown(iterator.next(), mainFilter)) {
                    iterator.remove();
                }
            }
            // Example: an item that was hidden and stays hidden only needs allItems re-sorted,
            // with nothing posted.
            if(items.isEmpty() && hadBeenShown.isEmpty()) {
                sort(false);
                return;
            }
            handler.post(() -> {
                synchronized (displayingItems) {
                    displayingItems.removeAll(hadBeenShown);
                    displayingItems.addAll(items);
                    if(selectedPosition < 0) {
                        swapSelectedItem(0);
                    }
                    // Example: updating a shown item that still passes gives 1 and 1, so no count
                    // callback. A new item that passes gives 0 and 1, so the count is reported.
                    if(hadBeenShown.size() != items.size()) {
                        notifyCountChanged();
                    }
                    // sort notifies nothing when there is no sorting or nothing to show, so the
                    // redraw is asked for here.
                    sort(false);
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void notifyItemRemoved(long id) {
        notifyItemsRemoved(t -> t.getId() == id);
    }

    public void notifyItemsRemoved(@NonNull final Predicate<T> condition) {
        stopMultiChoice();
        synchronized (displayingItems) {
            // Iterates over a copy because matching items are removed from allItems inside the
            // loop.
            for(T item : new ArrayList<>(allItems)) {
                if(condition.apply(item)) {
                    allItems.remove(item);
                    displayingItems.remove(item);
                }
            }
            handler.post(() -> {
                synchronized (displayingItems) {
                    notifyDataSetChanged(true);
                }
            });
        }
    }

    private void notifyDataSetChanged(boolean updateCount) {
        notifyDataSetChanged();
        if(updateCount) {
            notifyCountChanged();
        }
    }

    public void clear() {
        // Multi-choice and the selected position are left as they are.
        synchronized (displayingItems) {
            allItems.clear();
            displayingItems.clear();
        }
        handler.post(() -> {
            synchronized (displayingItems) {
                notifyDataSetChanged(true);
            }
        });
    }

    public interface IDataCallback<T> {

        void call(T data);

    }

    /**
     * Condition used by filters and by notifyItemsRemoved.
     */
    interface Predicate<T> {

        boolean apply(T data);

    }

    /**
     * Supplies the stable id used by getItemId and by the id-based equals.
     */
    public interface IdProvider {

        long getId();

    }

    /**
     * Named comparator that reverses its result when descending. Its id is the name's hash code.
     * Only the enclosing adapter can change the direction, through the private setter.
     */
    public static class Sorting<T> implements IdProvider, Comparator<T> {

        @NonNull
        private final String name;
        @NonNull
        private final Comparator<T> comparator;
        private boolean isDescending;

        public Sorting(@NonNull String name, @NonNull Comparator<T> comparator) {
            this.name = name;
            this.comparator = comparator;
        }

        private void setDescending(boolean isDescending) {
            this.isDescending = isDescending;
        }

        @Override
        public int compare(T lhs, T rhs) {
            int ret = comparator.compare(lhs, rhs);
            return isDescending ? ret * -1 : ret;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Override
        public long getId() {
            return name.hashCode();
        }

        public boolean isDescending() {
            return isDescending;
        }

        @DrawableRes
        public int getDrawableId() {
            // 0 means no icon, unless a subclass overrides this.
            return 0;
        }

    }

    /**
     * Named predicate used as the user-chosen filter. Its hash, equals and id all come from the id
     * given to the constructor, narrowed to int.
     */
    public static class Filter<T> implements IdProvider {

        @NonNull
        private final String name;
        @NonNull
        private final Predicate<T> predicate;
        private final int hash;

        public Filter(@NonNull String name, long id, @NonNull Predicate<T> predicate) {
            this.name = name;
            this.predicate = predicate;
            // The cast keeps the low 32 bits. For example, ids 1 and 4294967297 both become 1, so
            // the two Filters compare equal.
            this.hash = (int) id;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof Filter && ((Filter) obj).hash == hash;
        }

        @Override
        public long getId() {
            return hash;
        }
    }
    /**
     * Limits the constructor's selectionMode argument to the three constants during lint checks.
     */
    @IntDef({SELECTION_NO, SELECTION_MULTI, SELECTION_ONE})
    @Retention(RetentionPolicy.SOURCE)
    @interface SelectionMode {}
}
