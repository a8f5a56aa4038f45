/*
 * Shows the conversation summaries for one mode (main, blocked, starred or trash), picked by a
 * Bundle argument that onCreateView reads into mMode. The list is filled through
 * App.subscribeOnContactsSummary into ThreadsAdapter.replaceWith. EventBus handlers then feed it
 * new messages, resolved contacts and forced reloads, and they post every list change through the
 * adapter's Handler. A swipe or a long-press action moves a row into a pending list and shows an
 * undo snackbar; storage changes only when that snackbar is dismissed other than through its
 * Cancel action. The static mListPosition carries the scroll position from a row click or forced
 * reload to the next onResume.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action0;
import rx.functions.Action2;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageListUpdated;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNavigateTo;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewBlockedMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventShouldUpdateCounters;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.ContactSummary;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IActionBarColorProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IEventBusReceiver;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IFabHolder;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IMenuProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IOnRemoveListener;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditRuleFragment;
import ua.pp.formatbce.smsfilter.ui.misc.ChooseAdapter;
import ua.pp.formatbce.smsfilter.utils.ChooseItem;
import ua.pp.formatbce.smsfilter.utils.StringUtils;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.Utils;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

/**
 * The mode decides what each implemented interface reports: FAB visibility, the drawer item,
 * whether this is the root screen, and the action bar color.
 */
public class ThreadsListFragment extends TitleFragment implements IFabHolder, IDrawerIdProvider,
        IRoot, IMenuProvider, IEventBusReceiver, IOnRemoveListener, IActionBarColorProvider {

    /**
     * Bundle key for the mode, read by both onCreateView and getTitle.
     */
    private static final String PARAM_MODE = "param_mode";

    /**
     * Static, so every instance shares it and it outlives a recreated fragment. A row click or a
     * forced reload sets it, and the scroll posted from onResume uses it and then resets it to 0.
     */
    private static int mListPosition;

    private App mApp;
    /**
     * Null until onViewCreated runs, which is why the EventBus handlers check it before use.
     */
    ThreadsAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Replaced in onCreateView with the argument value, or with Rule.MODE_ALLOW when the argument
     * is absent.
     */
    private int mMode = 1;

    /**
     * Long-press menu entries are built once in the constructor and shared by every row; each
     * action receives the summary of the row that was pressed.
     */
    private ChooseItem<ContactSummary> mUnknownContactItem;
    private ChooseItem<ContactSummary> mBlockNumberItem;
    private ChooseItem<ContactSummary> mBlockContactItem;

    public ThreadsListFragment() {
        super();
        mUnknownContactItem = new ChooseItem<>(R.string.add_to_contacts, summary -> {
            // Acts only for Unknown contacts while the fragment is attached, and passes the first
            // stored number to the activity.
            if (summary.getContact() instanceof Contact.Unknown && getActivity() != null) {
                ((MainActivity) getActivity()).requestAddContact(summary.getContact().getNumbers().get(0));
            }
        });
        mBlockNumberItem = new ChooseItem<>(R.string.block_num, this::blockNumber);
        mBlockContactItem = new ChooseItem<>(R.string.block_contact, this::blockContact);
    }

    /**
     * The mode goes into the fragment arguments rather than a field, so Android restores it with
     * the fragment.
     */
    public static ThreadsListFragment create(int mode) {
        Bundle args = new Bundle(1);
        args.putInt(PARAM_MODE, mode);
        ThreadsListFragment fragment = new ThreadsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A missing Bundle or key falls back to MODE_ALLOW, the same default getTitle uses.
        mMode = args != null ? args.getInt(PARAM_MODE, Rule.MODE_ALLOW) : Rule.MODE_ALLOW;
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mApp must be set here because onResume, which runs after onViewCreated, calls
        // reloadData, and reloadData uses it.
        mApp = (App) getContext().getApplicationContext();
        mRecyclerView = ViewUtils.findById(view, R.id.recycler_view);

        mRecyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND)));

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // Set adapter
        mAdapter = new ThreadsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Swiping is installed only when the "no_trash" preference is false at the time the view
        // is created.
        if (!PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("no_trash", false)) {
            // Set swipe action (move to trash or completely delete, if already in trash).
            final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Returning false disables drag reordering.
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // The preference is read again at swipe time so a change made after the view
                    // was created is honoured.
                    final boolean noTrash = PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("no_trash", false);
                    // getAdapterPosition can return -1 for a row that is being laid out; delete
                    // ignores any position outside the active list.
                    mAdapter.delete(viewHolder.getAdapterPosition(), noTrash);
                }
            };
            new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(mRecyclerView);
        }
    }

    @Override
    public void onFabClick() {
        // Only the main mode acts on the FAB; it opens a ThreadFragment with no contact and the
        // current mode.
        if (mMode == Rule.MODE_ALLOW) {
            EventBus.getDefault().post(new EventNavigateTo(ThreadFragment.create(null, mMode), true));
        }
    }

    @Override
    public boolean isFabShown() {
        return mMode == Rule.MODE_ALLOW;
    }

    @IdRes
    @Override
    public int getDrawerMenuId() {
        // MODE_ALLOW and any unrecognised mode both fall through to the main drawer item.
        switch (mMode) {
            case Rule.MODE_DENY:
                return R.id.menu_blocked;
            case Rule.MODE_STARRED:
                return R.id.menu_starred;
            case Rule.MODE_TRASHED:
                return R.id.menu_trashed;
            default:
                return R.id.menu_main;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only if the adapter is empty. The scroll is posted so it runs on the UI thread
        // after the row update that replaceWith has already posted.
        reloadData(false, () -> mRecyclerView.post(() -> {
            mRecyclerView.getLayoutManager().scrollToPosition(mListPosition);
            mListPosition = 0;
        }));
    }

    private void reloadData(boolean force, @Nullable final Action0 onLoaded) {
        // A forced reload keeps the larger of the first visible row and the stored position, for
        // use at the next onResume. For example, first visible 12 and stored 0 gives 12.
        if (force) mListPosition = mRecyclerView == null ? mListPosition : Math.max(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition(), mListPosition);
        // Without force, a list that already has rows is kept, and the event handlers keep it
        // current.
        if (force || mAdapter.getItemCount() == 0) {
            mApp.subscribeOnContactsSummary(mMode, contacts -> {
                // Outside the main mode, an empty result leaves the screen instead of showing an
                // empty list. The callback may arrive off the main thread, hence runOnUiThread.
                if (contacts.isEmpty() && mMode != Rule.MODE_ALLOW) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> ((MainActivity) activity).back(true));
                    }
                } else if (mAdapter != null) {
                    mAdapter.replaceWith(contacts);
                    if (onLoaded != null) {
                        onLoaded.call();
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public MenuHolder getMenuHolder() {
        // MenuHolder takes the menu resource, a setup callback for the inflated menu and a click
        // callback that receives the item id.
        return new MenuHolder(R.menu.sms_list_menu, menu -> {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem == null) return;

            final SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.search));
                searchView.setMaxWidth(2129960);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The user is typing a search query, so dynamically filter results.
                        if (newText == null) newText = "";
                        // Filtering runs on every keystroke. Clearing the field ends filtering
                        // because filter treats empty text as "show all".
                        mAdapter.filter(newText);
                        return false;
                    }
                });
            }

            final MenuItem markAsReadItem = menu.findItem(R.id.menu_mark_as_read);
            // The menu is invalidated after replaceWith and delete, so this visibility is
            // recomputed whenever rows appear or disappear.
            markAsReadItem.setVisible(mAdapter.getItemCount() > 0 && mAdapter.hasUnread());

            final MenuItem clearTrashItem = menu.findItem(R.id.menu_clean_trash);
            clearTrashItem.setVisible(mMode == Rule.MODE_TRASHED);
        }, id -> {
            Context context = getActivity();
            if (context == null) return;

            if (id == R.id.menu_mark_as_read) {
                App app = (App) context.getApplicationContext();
                // Marks every message of this mode as read, not only the filtered rows.
                app.markAllAsRead(mMode);
            } else if (id == R.id.menu_clean_trash) {
                showCleanTrashDialog(context);
            }
        });
    }

    private void showCleanTrashDialog(Context context) {
        // Repeats the menu visibility rule, so the dialog opens only in trash mode.
        if (mMode == Rule.MODE_TRASHED) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.clean_trash_question)
                    .setPositiveButton(R.string.ok, (d, w) -> mAdapter.deleteAll())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        // Reads the argument directly instead of mMode, so the title does not depend on
        // onCreateView having run.
        int mode = Rule.MODE_ALLOW;
        final Bundle args = getArguments();
        if (args != null) mode = args.getInt(PARAM_MODE, Rule.MODE_ALLOW);
        switch (mode) {
            case Rule.MODE_STARRED:
                return context.getString(R.string.starred);
            case Rule.MODE_DENY:
                return context.getString(R.string.black_list);
            case Rule.MODE_TRASHED:
                return context.getString(R.string.trashed);
            case Rule.MODE_ALLOW:
            default:
                return context.getString(R.string.messages);
        }
    }

    /**
     * The event is sticky, so it is removed on receipt; otherwise it would be delivered again to
     * the next registration. A reload is forced only when the view exists.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onUpdated(EventMessageListUpdated eventMessageListUpdated) {
        EventBus.getDefault().removeStickyEvent(eventMessageListUpdated);
        if (mRecyclerView != null) reloadData(true, null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onContactFound(Contact.SingleNum contact) {
        if (mAdapter != null) mAdapter.onContact(contact);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceived(EventNewMessage e) {
        ContactSummary contactSummary = e.getContactSummary();
        SMSMessage lastSms = contactSummary.getLastSms();
        // Only the event flagged as last triggers an update. Starred and trash lists take the
        // summary only when its last message carries that flag; the blocked list ignores this
        // event.
        if ((mMode == Rule.MODE_ALLOW ||
                (mMode == Rule.MODE_STARRED && lastSms.isStarred()) ||
                (mMode == Rule.MODE_TRASHED && lastSms.isTrashed())) && e.isLast()) {
            onNewSms(contactSummary);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceived(EventNewBlockedMessage e) {
        ContactSummary contactSummary = e.getContactSummary();
        // Blocked messages reach the blocked list instead of the main list, plus starred or
        // trash lists by flag.
        if ((mMode == Rule.MODE_DENY || (mMode == Rule.MODE_STARRED && contactSummary.getLastSms().isStarred()) ||
                (mMode == Rule.MODE_TRASHED && contactSummary.getLastSms().isTrashed())) && e.isLast()) {
            onNewSms(contactSummary);
        }
    }

    /**
     * The single path through which both message events reach the adapter.
     */
    private void onNewSms(ContactSummary contactSummary) {
        if (mAdapter != null) mAdapter.onNewItem(contactSummary);
    }

    private void blockNumber(ContactSummary item) {
        // Opens the rule editor with the contact's main number and the NUMBER filter as default.
        editRule(Collections.singletonList(item.getContact().getMainNumber()), Rule.Filter.NUMBER);
    }

    private void blockContact(ContactSummary item) {
        // Unknown contacts have no name to block by; the long-press menu never offers this entry
        // for them either.
        if (item.getContact() instanceof Contact.Unknown) return;
        editRule(Collections.singletonList(item.getContact().getName()), Rule.Filter.CONTACT);
    }

    private void editRule(final List<String> args, final Rule.Filter defaultFilter) {
        // The picker lists rules similar to the default filter. A null choice creates a new rule
        // with that filter; otherwise the chosen rule is edited with the same arguments.
        ViewUtils.pickRuleAndExecute(getContext(), Utils.findSimilarRules(getContext(), defaultFilter), false, R.string.rules, rule ->
                EventBus.getDefault().post(new EventNavigateTo(rule == null ?
                        EditRuleFragment.create(defaultFilter, args) :
                        EditRuleFragment.create(rule, args),
                        true)));
    }

    @Override
    public boolean isRootSMSFragment() {
        // Only the main mode counts as the root screen.
        return mMode == Rule.MODE_ALLOW;
    }

    @Override
    public void onRemove() {
        if (mAdapter != null) {
            // Flushes any pending swipe deletions: dismissing the snackbar fires its callback with
            // a non-action event, which commits them.
            mAdapter.deleteImmediately();
        }
    }

    @Override
    public int getActionBarColor() {
        // Trash is gray, blocked is red, and every other mode uses the primary color.
        if (mMode == Rule.MODE_TRASHED) {
            return ThemeManager.COLOR_ACTIONBAR_GRAY;
        } else if (mMode == Rule.MODE_DENY) {
            return ThemeManager.COLOR_ACTIONBAR_RED;
        }
        return ThemeManager.COLOR_PRIMARY;
    }

    /**
     * mAll is the master list, kept in ContactSummary's natural order. mFiltered holds the matches
     * while a query is active, and mTempDeleted holds rows removed from view but not yet from
     * storage. Positions always index whichever of mAll or mFiltered mIsFiltering selects.
     */
    final class ThreadsAdapter extends RecyclerView.Adapter<ContactSummaryHolder> {
        /**
         * EMPTY selects a placeholder row layout; OK selects a normal summary row.
         */
        private static final int VIEW_TYPE_EMPTY = 0;
        private static final int VIEW_TYPE_OK = 1;

        /**
         * Chooses which list backs positions and the item count.
         */
        private boolean mIsFiltering;
        private final List<ContactSummary> mAll = new ArrayList<>();
        private final List<ContactSummary> mFiltered = new ArrayList<>();
        /**
         * Grows across successive swipes while each new snackbar replaces the old one, so a single
         * commit or cancel covers them all.
         */
        private List<ContactSummary> mTempDeleted = new ArrayList<>();

        private Snackbar mDelSnackBar;

        /**
         * Any dismissal other than the Cancel action (timeout, swipe-away or a programmatic
         * dismiss) commits the pending rows and then empties the list.
         */
        private final BaseTransientBottomBar.BaseCallback<Snackbar> mDelCallback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    processDeleteAction(mTempDeleted);
                    mTempDeleted.clear();
                }
            }
        };

        /**
         * In starred mode, removing a thread only clears the star on its messages and
         * refreshes counters and lists; nothing is deleted. Other modes pass mode and noTrash on
         * to deleteMessages.
         */
        private final Action2<List<SMSMessage>, Boolean> onCompletelySwipedOut = (messages, noTrash) -> {
            if (mMode != Rule.MODE_STARRED) {
                mApp.deleteMessages(messages, mMode, noTrash);
            } else {
                for (SMSMessage m : messages) m.setStarred(false);
                EventBus.getDefault().post(new EventShouldUpdateCounters());
                ViewUtils.refreshThreadsList();
            }
        };

        /**
         * Created when the adapter is built in onViewCreated on the UI thread, so posted runnables
         * run there. The background EventBus handlers rely on this to change lists and send
         * notifications.
         */
        private Handler mHandler = new Handler();

        private ThreadsAdapter() {
            super();
        }

        /**
         * Gathers the messages of every summary for the current mode, then makes one call.
         * "no_trash" is read at commit time, not at swipe time.
         */
        private void processDeleteAction(final Collection<ContactSummary> contacts) {
            final boolean noTrash = PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("no_trash", false);
            List<SMSMessage> smsList = new ArrayList<>();
            for (ContactSummary contactSummary : contacts) {
                smsList.addAll(mApp.getMessagesFor(contactSummary.getContact(), mMode));
            }
            onCompletelySwipedOut.call(smsList, noTrash);
        }

        @NonNull
        @Override
        public ContactSummaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The placeholder layout is used only when there are no items.
            return viewType == VIEW_TYPE_EMPTY ?
                    new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row, parent, false)) :
                    new ContactSummaryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_summary_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ContactSummaryHolder holder, int position) {
            // position indexes the active list, so bound rows always match what getItemCount
            // reports.
            final ContactSummary item = (mIsFiltering ? mFiltered : mAll).get(position);
            final SMSMessage lastSms = item.getLastSms();
            final Contact.SingleNum con = item.getContact();

            holder.mContact.setText(con.getName());
            // The draft marker appears only in the main mode, and only when the contact has a
            // non-empty draft.
            holder.mDraftIv.setVisibility(mMode == Rule.MODE_ALLOW && !TextUtils.isEmpty(con.getDraft()) ?
                    View.VISIBLE : View.GONE);
            // Unknown contacts get an empty number line.
            holder.mNumber.setText(con instanceof Contact.Unknown ? "" : con.getMainNumber());
            holder.mDate.setText(lastSms.getReadableDate(getContext(), false));
            ViewUtils.loadImage(getContext(), con, holder.mContactIv, R.drawable.ic_person);
            holder.mMessage.setText(lastSms.getSummaryMessage());
            holder.itemView.setOnClickListener(v -> {
                // Remembers the first visible row so onResume can scroll back to it after the
                // thread screen closes.
                mListPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                EventBus.getDefault().post(new EventNavigateTo(ThreadFragment.create(item.getContact(), mMode), true));
            });
            holder.itemView.setOnLongClickListener(v -> {
                final List<ChooseItem<ContactSummary>> items = new ArrayList<>();
                final boolean noTrash = PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("no_trash", false);
                // The first entry reads unstar in starred mode, delete in trash or when "no_trash"
                // is set, and to trash otherwise. It runs through delete, so it gets the same undo
                // snackbar as a swipe.
                items.add(new ChooseItem<>(mMode == Rule.MODE_STARRED ? R.string.unstar :
                        mMode == Rule.MODE_TRASHED || noTrash ? R.string.delete : R.string.to_trash,
                        summary -> delete(summary, noTrash)));
                Contact.SingleNum contact = item.getContact();
                boolean isUnknown = contact instanceof Contact.Unknown;
                // Offered only when the contact is Unknown and its first number passes
                // isRecipientReachable.
                if (isUnknown && StringUtils.isRecipientReachable(contact.getNumbers().get(0))) {
                    items.add(mUnknownContactItem);
                }
                // Block entries appear only in the main mode, and blocking by contact needs a
                // known contact.
                if (mMode == Rule.MODE_ALLOW) {
                    items.add(mBlockNumberItem);
                    if (!isUnknown) {
                        items.add(mBlockContactItem);
                    }
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    new AlertDialog.Builder(activity)
                            .setAdapter(new ChooseAdapter<>(getContext(), items), (dialog1, which) -> {
                                dialog1.dismiss();
                                // which is the index in items, in the order the entries were added
                                // above.
                                items.get(which).getAction().call(item);
                            })
                            .setTitle(R.string.actions)
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                // Returning true consumes the long click so no normal click follows.
                return true;
            });
            holder.setUnread(item.isUnread());
        }

        @Override
        public int getItemViewType(int position) {
            return getItemCount() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_OK;
        }

        @Override
        public int getItemCount() {
            return (mIsFiltering ? mFiltered : mAll).size();
        }

        void filter(String filter) {
            // A null or empty query turns filtering off and leaves mFiltered empty. Matching is a
            // case-insensitive substring test, in the default locale, on the contact name or the
            // last message text. For example, "ann" matches the name "ANNA".
            mIsFiltering = !TextUtils.isEmpty(filter);
            mFiltered.clear();
            if (mIsFiltering) {
                // Walking mAll in order keeps mFiltered in the same sorted order.
                for (ContactSummary item : mAll) {
                    if (item.getContact().getName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault())) ||
                            item.getLastSms().getText().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                        mFiltered.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }

        void replaceWith(@NonNull final Collection<? extends ContactSummary> values) {
            // Posted to the UI thread and locked on mAll, the same lock onNewItem uses.
            mHandler.post(() -> {
                synchronized (mAll) {
                    mAll.clear();
                    mAll.addAll(values);
                    Collections.sort(mAll);
                    notifyDataSetChanged();
                    FragmentActivity activity = getActivity();
                    // Recomputes the menu, for example whether mark-as-read is visible.
                    if (activity != null) activity.invalidateOptionsMenu();
                }
            });
        }

        void onNewItem(final ContactSummary newItem) {
            synchronized (mAll) {
                // The lookup uses ContactSummary.equals to find an existing row for the same
                // conversation.
                final int index = mAll.indexOf(newItem);
                if (index >= 0) {
                    final ContactSummary existing = mAll.get(index);
                    // This path can only set the unread flag, never clear it.
                    final boolean unreadFlagChanged = !existing.isUnread() && newItem.isUnread();
                    // True when the new summary sorts before the existing one; the existing entry
                    // then takes over the new last message.
                    final boolean wasTimeChanged = newItem.compareTo(existing) < 0;
                    final boolean changed = (unreadFlagChanged || wasTimeChanged);
                    if (unreadFlagChanged) existing.setUnread(newItem.isUnread());
                    if (wasTimeChanged) existing.setLastSms(newItem.getLastSms());

                    // A summary with neither change causes no redraw at all.
                    if (changed) {
                        mHandler.post(() -> {
                            // Re-sort only when the ordering key may have moved, which may shift
                            // every row between its old and new index, so all rows are redrawn.
                            // Otherwise only the entry's own row is.
                            if (wasTimeChanged) {
                                Collections.sort(mAll);
                                notifyDataSetChanged();
                            } else {
                                notifyItemChanged(mAll.indexOf(existing));
                            }
                        });
                    }
                } else {
                    // An unseen conversation is added, sorted into place and announced as a single
                    // insert at its new index.
                    mHandler.post(() -> {
                        mAll.add(newItem);
                        Collections.sort(mAll);
                        notifyItemInserted(mAll.indexOf(newItem));
                    });
                }
            }
        }

        void onContact(final Contact.SingleNum contact) {
            // Iterates a snapshot because this runs on a background thread while posted runnables
            // change mAll on the UI thread.
            for (ContactSummary contactSummary : new ArrayList<>(mAll)) {
                if (contactSummary == null) continue;
                // A row matches when the resolved contact owns its last message's number. The
                // summary is updated in place, and its row is redrawn at its index when the post
                // runs.
                if (contact.hasNumber(contactSummary.getLastSms().getNumber())) {
                    contactSummary.setContact(contact);
                    mHandler.post(() -> notifyItemChanged(mAll.indexOf(contactSummary)));
                }
            }
        }

        void delete(final int position, boolean noTrash) {
            // Also rejects -1 from getAdapterPosition or from a failed indexOf.
            if (position < 0 || position >= getItemCount()) return;
            // The removed row is parked in mTempDeleted and removed from mAll, and from mFiltered,
            // whose positions the rows show while filtering. Nothing is deleted in storage until
            // the snackbar is dismissed without Cancel.
            final ContactSummary removed = (mIsFiltering ? mFiltered : mAll).remove(position);
            // Needed while filtering, where the first removal only touched mFiltered.
            mAll.remove(removed);
            mTempDeleted.add(removed);
            this.notifyItemRemoved(position);
            View view = getView();
            if (view == null) return;

            // The old callback is removed before dismissing, so replacing the snackbar does not
            // commit; its rows stay pending under the new snackbar.
            if (mDelSnackBar != null) {
                mDelSnackBar.removeCallback(mDelCallback);
                mDelSnackBar.dismiss();
            }
            final String msg;
            // One pending row gets a singular message; more rows get the plural text plus the
            // count. For example, three swipes in a row show the plural text followed by " 3".
            if (mTempDeleted.size() == 1) {
                msg = getString(getSingleSwipingMessageResId(noTrash));
            } else {
                msg = getString(getMultiSwipingMessageResId(noTrash)) + " " + mTempDeleted.size();
            }
            Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.cancel, v -> {
                        // Cancel puts each pending row back into mAll, and also into mFiltered
                        // while filtering. It re-sorts and announces an insert at the row's new
                        // index.
                        for (ContactSummary contactSummary : mTempDeleted) {
                            mAll.add(contactSummary);
                            Collections.sort(mAll);
                            if (mIsFiltering) {
                                mFiltered.add(contactSummary);
                                Collections.sort(mFiltered);
                            }
                            notifyItemInserted((mIsFiltering ? mFiltered : mAll).indexOf(contactSummary));
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.invalidateOptionsMenu();
                        }
                        mTempDeleted.clear();
                    })
                    .addCallback(mDelCallback);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_SNACKBAR_BACKGROUND)));
            mDelSnackBar = snackbar;
            mDelSnackBar.show();
            FragmentActivity activity = getActivity();
            if (activity != null) activity.invalidateOptionsMenu();
            // The snackbar is indefinite, so this dismisses it after 5 seconds, which commits
            // through the callback. A snackbar already replaced is no longer shown and is left
            // alone.
            view.postDelayed(() -> {
                if (snackbar.isShown()) snackbar.dismiss();
            }, TimeUnit.SECONDS.toMillis(5));
        }

        private int getMultiSwipingMessageResId(boolean noTrash) {
            // Uses the same mode and "no_trash" rules as the long-press label, in plural form.
            return mMode == Rule.MODE_STARRED ? R.string.items_unstarred :
                    mMode == Rule.MODE_TRASHED || noTrash ? R.string.items_deleted :
                            R.string.items_trashed;
        }

        private int getSingleSwipingMessageResId(boolean noTrash) {
            return mMode == Rule.MODE_STARRED ? R.string.item_unstarred :
                    mMode == Rule.MODE_TRASHED || noTrash ? R.string.item_deleted :
                            R.string.item_trashed;
        }

        private void deleteAll() {
            // Commits every row at once with no undo, then empties both lists; mTempDeleted is not
            // touched.
            this.processDeleteAction(mAll);
            mAll.clear();
            mFiltered.clear();
            notifyDataSetChanged();
        }

        private void delete(final ContactSummary item, boolean noTrash) {
            // Looks the item up in the active list; if it is missing, -1 is rejected by the
            // position check.
            delete((mIsFiltering ? mFiltered : mAll).indexOf(item), noTrash);
        }

        private void deleteImmediately() {
            // Only a snackbar that is still showing is dismissed, which commits its pending rows.
            if (mDelSnackBar != null && mDelSnackBar.isShown()) {
                mDelSnackBar.dismiss();
            }
        }

        private boolean hasUnread() {
            // Rows pending deletion are skipped, so the mark-as-read entry ignores them.
            for (ContactSummary s : mAll) {
                if (!mTempDeleted.contains(s) && s.isUnread()) return true;
            }
            return false;
        }

    }

    /**
     * Holds the child views of one summary row; initViews is overridable so the empty-row subclass
     * can skip these lookups.
     */
    private class ContactSummaryHolder extends RecyclerView.ViewHolder {
        private TextView mContact;
        private TextView mMessage;
        private TextView mDate;
        private ImageView mContactIv;
        private ImageView mDraftIv;
        private TextView mNumber;

        private ContactSummaryHolder(View view) {
            super(view);
            initViews(view);
        }

        void initViews(View view) {
            mContact = ViewUtils.findById(view, R.id.contact_name);
            mMessage = ViewUtils.findById(view, R.id.message);
            mDate = ViewUtils.findById(view, R.id.date);
            mContactIv = ViewUtils.findById(view, R.id.contact_image);
            mDraftIv = ViewUtils.findById(view, R.id.ic_draft);
            mNumber = ViewUtils.findById(view, R.id.contact_num);
        }

        /**
         * Unread rows get the accent background and bold message, date and number; the contact
         * name's typeface is left unchanged.
         */
        void setUnread(boolean isUnread) {
            Context context = itemView.getContext();
            itemView.setBackgroundColor(ContextCompat.getColor(context, ThemeManager.get().getColor(isUnread ?
                    ThemeManager.COLOR_BACKGROUND_ACCENT : ThemeManager.COLOR_BACKGROUND)));
            for (TextView tv : Arrays.asList(mMessage, mDate, mNumber)) {
                tv.setTypeface(isUnread ? ViewUtils.Font.BOLD.getTypeface(context) : ViewUtils.Font.REGULAR.getTypeface(context));
            }
        }
    }

    /**
     * The empty-row layout is itself a TextView, so the override skips the child lookups and
     * leaves the inherited view fields null.
     */
    private class EmptyHolder extends ContactSummaryHolder {
        private EmptyHolder(View view) {
            super(view);
        }

        @Override
        void initViews(View view) {
            TextView tvError = (TextView) view;
            tvError.setText(R.string.no_messages);
        }
    }

}
