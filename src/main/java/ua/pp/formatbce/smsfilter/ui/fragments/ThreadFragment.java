/*
 * Shows one SMS conversation with one contact in one of several views: main, blocked, trashed or
 * starred. Without a contact it works as a compose screen, where recipients are picked in an
 * auto-complete field. Messages are loaded from the App into the synchronized master set
 * mFullList. MessageAdapter sorts a copy by date and posts it into mAdapterList on the list view's
 * thread, and search filtering reads the same master set. EventBus handlers add new or blocked
 * messages for this contact, drop deleted ones, swap in a contact found for an unknown number and
 * reload on list updates; once the master set is empty the activity goes back. A long press opens
 * an action dialog that depends on mode and message direction, a selection mode deletes several
 * messages at once, and a draft typed in the main view is saved when leaving.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action0;
import rx.functions.Func1;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageListUpdated;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessagesDeleted;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNavigateTo;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewBlockedMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventShouldUpdateCounters;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.ContactSummary;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.TemplateItem;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IActionBarColorProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ICloseBlocker;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IEventBusReceiver;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IMenuProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IOnBackPress;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ISubtitleProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditRuleFragment;
import ua.pp.formatbce.smsfilter.ui.misc.ChooseAdapter;
import ua.pp.formatbce.smsfilter.ui.misc.ContactsAdapter;
import ua.pp.formatbce.smsfilter.utils.ChooseItem;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.StringUtils;
import ua.pp.formatbce.smsfilter.utils.SubscriptionInfoWrapper;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.Utils;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

/**
 * Implements several screen-provider interfaces, so the hosting activity asks this fragment for
 * its title, subtitle, drawer item, menu, action bar colour and back handling. Instances come only
 * from the create factories, which always fill the arguments Bundle read by readMode and
 * readContact.
 */
public class ThreadFragment extends TitleFragment implements ISubtitleProvider, ICloseBlocker, IDrawerIdProvider, IOnBackPress, IMenuProvider, IEventBusReceiver, IActionBarColorProvider {
    /**
     * Argument key for the serialized contact. A null value means the fragment opens as a compose
     * screen.
     */
    private static final String PARAM_CONTACT = "param_contact";
    /**
     * Argument key for the text placed in the message field on creation: a restored draft or a
     * forwarded message.
     */
    private static final String PARAM_MESSAGE = "param_message";
    /**
     * One second in milliseconds, used as the fade duration of an unread incoming message's
     * background.
     */
    private static final int SECOND = (int) TimeUnit.SECONDS.toMillis(1);
    /**
     * Argument key for the view mode, one of the Rule.MODE_* constants.
     */
    private static final String PARAM_MODE = "param_mode";
    /**
     * Master set of all messages for the current contact and mode. It is synchronized because
     * EventBus background threads and the filter worker thread touch it as well as the main
     * thread. Being a HashSet, it merges messages that SMSMessage.equals treats as the same.
     */
    private final Set<SMSMessage> mFullList = Collections.synchronizedSet(new HashSet<>());
    /**
     * Package-visible so the row checkbox listener inside MessageAdapter can reach it. It is
     * created in onCreateView before initViews attaches it to the list.
     */
    MessageAdapter mAdapter;
    /**
     * Null while composing. It is filled from the arguments on the first initViews, set to the
     * single recipient after a compose send, and replaced when onContactFound matches an unknown
     * number.
     */
    private Contact.SingleNum mMainContact;
    private ListView mListView;
    /**
     * Selection mode flag. When true, rows show checkboxes, the long-press menu is suppressed and
     * back leaves selection instead of the screen.
     */
    private boolean isChoosing;
    /**
     * Messages ticked in selection mode. Cleared on bulk delete, on leaving selection and by
     * select-all when everything is already ticked.
     */
    private Set<SMSMessage> mChosen = new HashSet<>();
    /**
     * Read from the arguments in onCreateView. It decides which messages are loaded, which actions
     * are offered and the action bar colour.
     */
    private int mMode;
    /**
     * Recipients chosen while composing. The list is null rather than empty when there are none,
     * because removeContact and prepareToSendSms reset it to null.
     */
    private List<Contact.SingleNum> mToContacts;
    /**
     * SIMs reported by the App. More than one enables the SIM icon or the per-send SIM dialog.
     */
    private List<SubscriptionInfoWrapper> mSims = new ArrayList<>();
    /**
     * Value of the "choose_sim" preference. With several SIMs it makes each send ask for a SIM,
     * and the SIM icon next to the field stays hidden.
     */
    private boolean shouldShowSimDialog;
    /**
     * Copy and forward, which every message's action dialog offers after any re-send entry.
     */
    private final List<ChooseItem<SMSMessage>> mDefaultItems = Arrays.asList(
            new ChooseItem<>(R.string.copy, this::copyText),
            new ChooseItem<>(R.string.forward, this::forward)
    );

    /**
     * Builds and shows the long-press dialog for one message. It returns false in selection mode
     * so the long click is not consumed, and true otherwise, even when no activity is attached and
     * no dialog is shown. Example: a failed outgoing message in the main view offers re-send,
     * copy, forward, trash or delete, and "why here" when the message has rules attached.
     */
    private final Func1<SMSMessage, Boolean> itemMenuFunction = item -> {
        if (isChoosing)
            return false;
        final List<ChooseItem<SMSMessage>> list = new ArrayList<>();
        // Only outgoing messages whose stored status is the telephony provider's failed status get
        // the re-send entry, and it is placed first.
        if (item instanceof SMSMessage.Out && ((SMSMessage.Out) item).getRawStatus() == Telephony.TextBasedSmsColumns.STATUS_FAILED) {
            list.add(new ChooseItem<>(R.string.re_send, this::reSend));
        }
        list.addAll(mDefaultItems);
        // Deletion is not offered in the starred view.
        if (mMode != Rule.MODE_STARRED) {
            //Deletion allowed
            final boolean deleteForever = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("no_trash", false);
            // In the trash view, or with the "no_trash" preference on, the label says
            // delete. Otherwise it says move to trash. The mode is passed on so deleteMessages can
            // tell the cases apart.
            list.add(new ChooseItem<>((mMode == Rule.MODE_TRASHED || deleteForever) ? R.string.delete : R.string.to_trash, o -> {
                // The delete preference read here is handed to attemptDelete, so the confirmation
                // question and the delete call agree with the label shown.
                attemptDelete(o, deleteForever);
            }));
            // Modes other than these three add nothing more. The starred view never reaches here
            // because of the check above.
            switch (mMode) {
                case Rule.MODE_TRASHED:
                    list.add(new ChooseItem<>(R.string.untrash, this::untrash));
                    break;
                case Rule.MODE_DENY:
                    // The blocked view explains the blocking only when the message carries the
                    // rules that matched it.
                    if (item.hasRules())
                        list.add(new ChooseItem<>(R.string.why_blocked, this::showRules));
                    break;
                case Rule.MODE_ALLOW:
                    // Block actions make sense only for received messages, since a rule is built
                    // from the sender's number or the message text.
                    if (item instanceof SMSMessage.In) {
                        list.add(new ChooseItem<>(R.string.block_num, this::blockNumber));
                        list.add(new ChooseItem<>(R.string.block_text, this::blockText));
                    }
                    if (item.hasRules())
                        list.add(new ChooseItem<>(R.string.why_here, this::showRules));
            }
        }

        // A detached fragment has no activity to host the dialog, so the menu is skipped silently.
        if (getActivity() != null)
            new AlertDialog.Builder(getActivity())
                    .setAdapter(new ChooseAdapter<>(getContext(), list), (dialog, selected) -> {
                        // The adapter was built from the same list, so the picked index points to
                        // the matching entry. The dialog is dismissed before the action runs
                        // because the action may open another dialog or screen.
                        dialog.dismiss();
                        list.get(selected).getAction().call(item);
                    })
                    .setTitle(R.string.actions)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        return true;
    };

    /**
     * Deletes the failed message permanently (true is the deleteForever argument), puts its text
     * back into the field and sends again through sendSms, so the usual SIM choice and empty-text
     * check apply.
     */
    private void reSend(SMSMessage message) {
        final App app = (App) getContext().getApplicationContext();
        app.deleteMessages(Collections.singletonList(message), mMode, true);
        ((EditText) getView().findViewById(R.id.message_field)).setText(message.getText());
        sendSms();
    }

    /**
     * Entry for opening a conversation in a given mode. With a null contact it opens compose with
     * an empty field.
     */
    public static ThreadFragment create(@Nullable Contact.SingleNum contact, int mode) {
        // A saved draft is restored only in the main view with a known contact. This matches
        // saveDraft, which only stores drafts in the main view.
        return create(contact, mode, mode == Rule.MODE_ALLOW && contact != null ? contact.getDraft() : null);
    }

    /**
     * Entry used by forward: always the main view, with the text prefilled. A null contact gives a
     * compose screen where recipients are still to be chosen.
     */
    public static ThreadFragment create(@Nullable Contact.SingleNum contact, @NonNull String message) {
        return create(contact, Rule.MODE_ALLOW, message);
    }

    /**
     * Packs contact, mode and initial text into arguments, so they survive the fragment being
     * recreated by the system.
     */
    @NonNull
    private static ThreadFragment create(@Nullable Contact.SingleNum contact, int mode, String message) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_CONTACT, contact);
        args.putInt(PARAM_MODE, mode);
        args.putString(PARAM_MESSAGE, message);
        ThreadFragment fragment = new ThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thread, container, false);

        // The adapter must exist before initViews, which attaches it to the list and whose
        // long-click listener reads from it.
        mAdapter = new MessageAdapter(getContext());
        // The mode has to be known before any data load or menu build uses it.
        mMode = readMode();
        initViews(root);
        EditText messageField = (EditText) root.findViewById(R.id.message_field);
        final Bundle args = getArguments();
        // Set after initViews on purpose: the TextWatcher is already installed, so the hint shows
        // the part count for restored or forwarded text straight away.
        messageField.setText(args == null ? "" : args.getString(PARAM_MESSAGE));

        return root;
    }

    /**
     * Runs from onCreateView and again after a compose send to one recipient, turning the compose
     * layout into that conversation. It also reads the SIM list and SIM preference fresh on each
     * run.
     */
    private void initViews(View root) {
        shouldShowSimDialog = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("choose_sim", false);
        // A detached fragment has no context, so SIM data falls back to none.
        final App app = getContext() == null ? null : (App) getContext().getApplicationContext();
        mSims = app == null ? Collections.emptyList() : app.getSIMs();
        root.findViewById(R.id.message_layout).setBackgroundColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND)));
        final EditText messageField = (EditText) root.findViewById(R.id.message_field);
        final ImageButton templatesBtn = (ImageButton) root.findViewById(R.id.templates_btn);
        templatesBtn.setImageResource(ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_TEMPLATES_BTN));
        // The templates button appears only when at least one template is stored.
        templatesBtn.setVisibility(TemplateItem.count(TemplateItem.class) > 0L ? View.VISIBLE : View.GONE);
        // Choosing a template replaces the whole field text. A dismissed picker passes null and
        // leaves the field as it was.
        templatesBtn.setOnClickListener(v -> ViewUtils.showTemplates(getActivity(), TemplateItem.listAll(TemplateItem.class),
                item -> {
                    if (item != null)
                        messageField.setText(item.getMessage());
                },
                false));

        final TextInputLayout til = (TextInputLayout) root.findViewById(R.id.til);
        // Updates the field hint with SMS segment information as the user types.
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String message = s.toString();
                if (message.isEmpty()) {
                    til.setHint(getString(R.string.message));
                } else {
                    // divideMessage splits the text into SMS-sized parts. The hint shows the part
                    // count and the length of the last part, e.g. "(2) 13" for a text that needs
                    // two parts with 13 characters in the second.
                    final List<String> strings = SmsManager.getDefault().divideMessage(message);
                    til.setHint("(" + strings.size() + ") " + strings.get(strings.size() - 1).length());
                }
            }
        });
        final View sendBtn = root.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(v -> sendSms());
        // Keeps the keyboard closed when the screen opens.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);

        mListView = (ListView) root.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        // Long clicks on list items go to the same action dialog as the long-click listener set on
        // each row in getView.
        mListView.setOnItemLongClickListener((parent, view1, position, id) -> itemMenuFunction.call(mAdapter.getItem(position)));

        // Keeps a contact already set by a compose send, so a re-run of initViews does not fall
        // back to the argument contact, which is null there.
        if (mMainContact == null)
            mMainContact = readContact();
        // Reply controls appear only for a contact with at least one reachable number. In compose
        // mode they stay hidden until a recipient is added.
        final boolean canSend = mMainContact != null && mMainContact.hasReachableNumbers();
        root.findViewById(R.id.reply_layout).setVisibility(canSend ? View.VISIBLE : View.GONE);
        sendBtn.setVisibility(canSend ? View.VISIBLE : View.GONE);
        ImageView simSlot = (ImageView) root.findViewById(R.id.sim_slot);
        // The icon's tag and click handler are set up whatever happens, and its real visibility is
        // decided below.
        simSlot.setVisibility(View.VISIBLE);
        // The SIM the App picks for this contact is kept in the icon's tag. sendSms uses that tag
        // when no per-send dialog is shown.
        final SubscriptionInfoWrapper sub = app == null ? null : app.getDefaultSim(mMainContact);
        simSlot.setTag(sub);
        simSlot.setImageBitmap(sub == null ? null : sub.createIconBitmap(getContext()));
        simSlot.setOnClickListener(v -> {
            final InputMethodManager imm1 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm1 != null)
                imm1.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
            // A SIM picked here replaces the tag, so later sends from this screen use it.
            ViewUtils.pickSimAndExecute(getActivity(), mSims, sub1 -> {
                simSlot.setTag(sub1);
                simSlot.setImageBitmap(sub1.createIconBitmap(getContext()));
            });
        });
        // Example: two SIMs, the dialog preference off and a reachable contact make the icon
        // visible. One SIM, the dialog preference on or no way to send each hide it.
        simSlot.setVisibility(!canSend || mSims.size() <= 1 || shouldShowSimDialog ? View.GONE : View.VISIBLE);

        initToField(root);
    }

    /**
     * Needs the view to exist, which holds while its buttons can be pressed. It either asks for a
     * SIM each time or uses the SIM stored on the icon, which may be null when the App gave no
     * default.
     */
    private void sendSms() {
        final View root = getView();
        final EditText messageField = (EditText) root.findViewById(R.id.message_field);
        if (mSims.size() > 1 && shouldShowSimDialog)
            ViewUtils.pickSimAndExecute(getActivity(), mSims, sub -> prepareToSendSms(messageField, sub));
        else {
            final View simSlot = root.findViewById(R.id.sim_slot);
            prepareToSendSms(messageField, (SubscriptionInfoWrapper) simSlot.getTag());
        }
    }

    /**
     * Clears the trashed flag and removes the message from this view. If it was the last one,
     * onMessagesBecameNonVisible leaves the screen.
     */
    private void untrash(SMSMessage message) {
        message.setTrashed(false);
        EventBus.getDefault().post(new EventShouldUpdateCounters());
        onMessagesBecameNonVisible(Collections.singletonList(message));
        ViewUtils.refreshThreadsList();
    }

    /**
     * Called from initViews and from the sticky contacts-loaded event. The latter can arrive
     * before the view exists, hence the null check. Each call sets a fresh adapter over whatever
     * contacts have been collected by then.
     */
    private void initToField(@Nullable final View root) {
        if (root == null)
            return;
        final AppCompatAutoCompleteTextView toField = (AppCompatAutoCompleteTextView) root.findViewById(R.id.to_field);
        toField.setTextColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_ACCENT)));
        final FlowLayout toLayout = (FlowLayout) root.findViewById(R.id.to_layout);
        final int color = ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND));
        toField.setBackgroundColor(color);
        toLayout.setBackgroundColor(color);
        // With a known contact there is nothing to address, so the recipient row is hidden.
        if (mMainContact != null) {
            toField.setVisibility(View.GONE);
            toLayout.setVisibility(View.GONE);
        } else {
            toField.setVisibility(View.VISIBLE);
            toLayout.setVisibility(View.VISIBLE);
            final List<Contact.SingleNum> singleNumContacts = ContactDataCollector.getCollectedSingleNumContacts();
            // Matches a suggestion when the contact's text form, lower-cased in the default
            // locale, contains the typed filter.
            toField.setAdapter(new ContactsAdapter<>(getContext(), singleNumContacts, (contact, filter) -> contact.toString().toLowerCase(Locale.getDefault()).contains(filter), (view1, contact) -> {
                ImageView image = (ImageView) view1.findViewById(R.id.image);
                TextView text1 = (TextView) view1.findViewById(R.id.title);
                TextView text2 = (TextView) view1.findViewById(R.id.subtitle);
                text1.setText(contact.getName());
                text2.setText(contact.getMainNumber());
                ViewUtils.loadImage(getContext(), contact, image, R.drawable.ic_person);
            }));
            // Picking a suggestion adds that contact as a recipient badge.
            toField.setOnItemClickListener((parent, view12, position, id) -> addContact(root, toField, toLayout, (Contact.SingleNum) parent.getAdapter().getItem(position)));
            // Pressing done adds a typed number. It must pass the reachability check and is then
            // looked up among collected contacts. A bad format only shows a snackbar. Either way
            // the action is consumed.
            toField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String address = toField.getText().toString();
                    if (StringUtils.isRecipientReachable(address)) {
                        addContact(root, toField, toLayout, ContactDataCollector.findContact(address));
                    } else {
                        final View view = getView();
                        if (view != null)
                            ViewUtils.snackBar(view, getString(R.string.wrong_num_format));
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Clears the typed text and adds the contact once. A duplicate only clears the field and
     * re-shows the send controls.
     */
    private void addContact(View root, AppCompatAutoCompleteTextView toField, FlowLayout toLayout, Contact.SingleNum contact) {
        toField.setText("");
        if (mToContacts == null)
            mToContacts = new ArrayList<>();
        View sendBtn = root.findViewById(R.id.send_btn);
        View replyLayout = root.findViewById(R.id.reply_layout);
        View simSlot = root.findViewById(R.id.sim_slot);

        if (!mToContacts.contains(contact)) {
            mToContacts.add(contact);
            final View badge = LayoutInflater.from(getContext()).inflate(R.layout.contact_badge, toLayout, false);
            final ImageView contactImage = (ImageView) badge.findViewById(R.id.contact_image);
            ViewUtils.loadImage(getContext(), contact, contactImage, R.drawable.ic_person);
            final TextView firstTv = (TextView) badge.findViewById(R.id.string);
            firstTv.setTextColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_PRIMARY_DARK)));
            String fName = contact.getName();
            String fMain = contact.getMainNumber();
            firstTv.setText(fName);
            final TextView secondTv = (TextView) badge.findViewById(R.id.substring);
            secondTv.setTextColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_TEXT_SECONDARY)));
            // The number line is hidden when the name equals the number, as with contacts that
            // only have a number.
            secondTv.setVisibility(fName.equals(fMain) ? View.GONE : View.VISIBLE);
            secondTv.setText(fMain);
            // The badge's delete button gets a listener built with this contact and the views that
            // removeContact updates.
            badge.findViewById(R.id.del).setOnClickListener(new RemoveContactClickListener(this, contact, toLayout, badge, sendBtn, replyLayout, simSlot));
            toLayout.addView(badge);
        }
        // Shows the send controls once any recipient exists. The SIM icon follows the same rule as
        // in initViews: several SIMs and no per-send dialog.
        if (mToContacts != null && !mToContacts.isEmpty()) {
            sendBtn.setVisibility(View.VISIBLE);
            replyLayout.setVisibility(View.VISIBLE);
            if (mSims.size() > 1 && !shouldShowSimDialog) {
                simSlot.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Static and package-visible so the badge's listener can call it with the fragment. Removing
     * the last recipient resets the list to null and hides every send control.
     */
    static void removeContact(ThreadFragment fragment, Contact.SingleNum contact, FlowLayout toLayout, View badge, View sendBtn, View replyLayout, View simSlot, View clicked) {
        fragment.mToContacts.remove(contact);
        toLayout.removeView(badge);
        if (fragment.mToContacts.isEmpty()) {
            fragment.mToContacts = null;
            sendBtn.setVisibility(View.GONE);
            replyLayout.setVisibility(View.GONE);
            simSlot.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects empty text first, then a compose screen with no recipients, each with a snackbar. In
     * compose mode each recipient gets a separate message on the same SIM.
     */
    private void prepareToSendSms(EditText messageField, SubscriptionInfoWrapper sim) {
        String message = messageField.getText().toString();
        if (message.isEmpty()) {
            ViewUtils.snackBar(getView(), getString(R.string.message_empty));
            return;
        }
        if (mMainContact == null) {
            if (mToContacts == null || mToContacts.isEmpty()) {
                ViewUtils.snackBar(getView(), getString(R.string.choose_contact));
                return;
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
            for (Contact.SingleNum contact : mToContacts) {
                Utils.sendSMS(getContext(), getView(), message, contact.getMainNumber(), sim);
            }
            messageField.setText("");
            // With exactly one recipient the screen becomes that conversation. The contact is set,
            // stale messages are dropped, and initViews rebuilds the views, where initToField now
            // hides the recipient row. Data is then reloaded. With several recipients there is no
            // single thread to show, so the screen closes.
            if (mToContacts.size() == 1) {
                mMainContact = mToContacts.get(0);
                mFullList.clear();
                refreshMenu();
                initViews(getView());
                reloadData();
            } else {
                ViewUtils.refreshThreadsList();
                getActivity().onBackPressed();
            }
            // Cleared only after the branches above have read it, so a later compose starts with
            // no recipients.
            mToContacts = null;
        } else {
            // The text is cleared only when sendSMS reports success, so failed text stays in the
            // field for another try.
            final boolean res = Utils.sendSMS(getContext(), getView(), message, mMainContact.getMainNumber(), sim);
            if(res) {
                messageField.setText("");
                ViewUtils.refreshThreadsList();
            }
        }
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        // The title may be asked for before onCreateView sets mMainContact, so it falls back to
        // the arguments.
        final Contact contact = mMainContact == null ? readContact() : mMainContact;
        return contact == null ? context.getString(R.string.compose) : contact.getName();
    }

    @Nullable
    @Override
    public String getSubtitle(@NonNull Context context) {
        final Contact contact = mMainContact == null ? readContact() : mMainContact;
        // Unknown contacts get no subtitle, since their title already shows the number.
        if (contact == null || contact instanceof Contact.Unknown)
            return null;
        final int numbers = contact.getNumbers().size();
        // Example: a contact with three numbers gets the numbers label followed by " 3". A contact
        // with one number gets that number.
        if (numbers > 1)
            return context.getString(R.string.numbers) + " " + numbers;
        return contact.getMainNumber();
    }

    /**
     * getArguments is not null-checked, since every create factory sets arguments.
     */
    private int readMode() {
        // Missing mode defaults to the main view.
        return getArguments().getInt(PARAM_MODE, Rule.MODE_ALLOW);
    }

    /**
     * Returns null for compose screens.
     */
    private Contact.SingleNum readContact() {
        return (Contact.SingleNum) getArguments().getSerializable(PARAM_CONTACT);
    }

    @NonNull
    @Override
    public MenuHolder getMenuHolder() {
        return new MenuHolder(
                R.menu.sms_menu, menu -> {
            final MenuItem search = menu.findItem(R.id.menu_search);
            if (search != null) {
                // Search is hidden when there is nothing to search or while selecting.
                if (mAdapter == null || mAdapter.isEmpty() || isChoosing)
                    search.setVisible(false);
                else {
                    SearchView searchView = (SearchView) search.getActionView();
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
                                // Each change filters again from the full master set, so deleting
                                // query characters brings messages back. Returning false leaves
                                // default SearchView handling in place.
                                mAdapter.getFilter().filter(newText);
                                return false;
                            }
                        });
                    }
                }
            }
            // A progress item stays visible while the App is still loading messages.
            menu.findItem(R.id.menu_progress).setVisible(((App) getContext().getApplicationContext()).isLoadingSms());
            menu.findItem(R.id.menu_call).setVisible(!isChoosing && mMainContact != null && mMainContact.hasReachableNumbers());
            menu.findItem(R.id.menu_select).setVisible(!isChoosing && mAdapter != null && !mAdapter.isEmpty());
            menu.findItem(R.id.menu_select_all).setVisible(isChoosing && mAdapter != null && !mAdapter.isEmpty());
            menu.findItem(R.id.menu_delete).setVisible(!mChosen.isEmpty());
            // Adding a contact is offered only for an unknown sender whose number passes the
            // reachability check.
            menu.findItem(R.id.menu_contact_add).setVisible(!isChoosing && mMainContact instanceof Contact.Unknown && StringUtils.isRecipientReachable(mMainContact.getMainNumber()));
        }, id -> {
            if (id == R.id.menu_call) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Opens the dialer with the number filled in, URI-encoded. The call is not placed
                // until the user confirms there.
                intent.setData(Uri.parse("tel:" + Uri.encode(mMainContact.getMainNumber())));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (id == R.id.menu_contact_add) {
                if (mMainContact != null) {
                    ((MainActivity) getActivity()).requestAddContact(mMainContact.getMainNumber());
                }
            } else if (id == R.id.menu_select) {
                // The data set change rebinds the rows so their checkboxes appear.
                isChoosing = true;
                mAdapter.notifyDataSetChanged();
                refreshMenu();
            } else if (id == R.id.menu_select_all) {
                // Toggles against the rows currently shown, filtered or not. Example: 5 rows and 5
                // ticked clears all; 3 ticked selects all 5.
                if (mChosen.size() == mAdapterList.size())
                    mChosen.clear();
                else
                    mChosen.addAll(mAdapterList);
                mAdapter.notifyDataSetChanged();
                refreshMenu();
            } else if (id == R.id.menu_delete) {
                // Trash versus permanent delete follows the same rule as the single-message menu.
                // A copy of the selection is handed over, so clearing mChosen afterwards cannot
                // change what gets deleted.
                boolean deleteForever = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("no_trash", false);
                new AlertDialog.Builder(getContext()).setTitle(R.string.warning)
                        .setMessage(mMode == Rule.MODE_TRASHED || deleteForever ? R.string.delete_items_question : R.string.trash_items_question)
                        .setPositiveButton(R.string.ok, (d, which) -> {
                            ((App) getContext().getApplicationContext()).deleteMessages(new ArrayList<>(mChosen), mMode, deleteForever);
                            isChoosing = false;
                            mChosen.clear();
                            refreshMenu();
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made elsewhere show up.
        reloadData();
    }

    /**
     * Runs on a background thread. Only messages of this contact that fit the current view are
     * added.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceived(EventNewMessage event) {
        final ContactSummary contactSummary = event.getContactSummary();
        final SMSMessage message = contactSummary.getLastSms();
        // && binds tighter than ||, so this reads: same contact AND (trash view with a trashed
        // message OR starred view with a starred message OR main view). The main view accepts
        // every new message of the contact; the blocked view never takes ordinary messages.
        if (contactSummary.getContact().equals(mMainContact) && (mMode == Rule.MODE_TRASHED && contactSummary.getLastSms().isTrashed() || mMode == Rule.MODE_STARRED && contactSummary.getLastSms().isStarred() || mMode == Rule.MODE_ALLOW))
            onNewSms(message);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceived(EventNewBlockedMessage event) {
        final ContactSummary contactSummary = event.getContactSummary();
        // Mirrors the handler above for blocked messages. The blocked view takes them and the main
        // view never does, while trash and starred take them by flag.
        if ((mMode == Rule.MODE_TRASHED && contactSummary.getLastSms().isTrashed() || mMode == Rule.MODE_STARRED && contactSummary.getLastSms().isStarred() || mMode == Rule.MODE_DENY) && contactSummary.getContact().equals(mMainContact))
            onNewSms(contactSummary.getLastSms());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeleted(EventMessagesDeleted event) {
        // The deleted list may hold messages of other threads. removeAll ignores those.
        onMessagesBecameNonVisible(event.getList());
    }

    /**
     * Can run on a background or the main thread. An empty master set means nothing is left to
     * show, so the activity goes back on the UI thread. Even an empty deleted list triggers this
     * when the set is already empty.
     */
    private void onMessagesBecameNonVisible(List<SMSMessage> deleted) {
        if (!deleted.isEmpty())
            mFullList.removeAll(deleted);
        if (mFullList.isEmpty()) {
            final FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null)
                fragmentActivity.runOnUiThread(() -> ((MainActivity) fragmentActivity).back(true));
        } else
            mAdapter.onDelete(deleted);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onContactFound(Contact.SingleNum contact) {
        // Fires when an unknown sender's number matches a newly found contact. The App swaps the
        // contact, and the screen switches to it, clearing old messages before reloading for the
        // new contact.
        if (mMainContact instanceof Contact.Unknown && contact.hasNumber(mMainContact.getMainNumber())) {
            ((App) getContext().getApplicationContext()).replaceContact((Contact.Unknown) mMainContact, contact);
            mMainContact = contact;
            mFullList.clear();
            reloadData();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onContactsDone(EventContactsLoaded event) {
        // Sticky, so it also fires on registration if contacts finished loading earlier. It runs
        // on the main thread, as it builds views. initToField returns when the view does not exist
        // yet.
        initToField(getView());
    }

    /**
     * The synchronized block makes the remove-then-add step one unit against filter iteration.
     * remove is needed because adding to a HashSet keeps an existing equal element instead of
     * replacing it.
     */
    private void onNewSms(SMSMessage message) {
        synchronized (mFullList) {
            // replace a stale copy of the same message
            mFullList.remove(message);
            mFullList.add(message);
        }
        // The adapter is updated directly, so new messages appear even while a search filter is
        // active.
        mAdapter.onNew(message);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onUpdated(EventMessageListUpdated event) {
        reloadData();
    }

    /**
     * Merges the App's messages into the master set without clearing it. Callers that change
     * contact clear it first. It may run on a background thread, which is why list and menu work
     * is posted.
     */
    private void reloadData() {
        if (mMainContact != null) {
            mFullList.addAll(((App) getContext().getApplicationContext()).getMessagesFor(mMainContact, mMode));
            mAdapter.swap(mFullList);
        }

        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            ((MainActivity) fragmentActivity).manageNewFragment(this);
            // Posted to the list view after the swap posted above, so in that order the menu sees
            // the refreshed adapter when deciding on search and select items.
            mListView.post(this::refreshMenu);
        }
    }

    @Override
    public int getActionBarColor() {
        int color;
        // Trash is gray and blocked is red. Starred and main use the primary colour.
        if (mMode == Rule.MODE_TRASHED)
            color = ThemeManager.COLOR_ACTIONBAR_GRAY;
        else if (mMode == Rule.MODE_DENY)
            color = ThemeManager.COLOR_ACTIONBAR_RED;
        else
            color = ThemeManager.COLOR_PRIMARY;
        return color;
    }

    private void copyText(SMSMessage item) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The contact's name becomes the clip label. Messages exist only for a set contact, so it
        // is not null here.
        ClipData clip = ClipData.newPlainText(mMainContact.getName(), item.getText());
        clipboard.setPrimaryClip(clip);
    }

    private void forward(SMSMessage item) {
        // Opens a new compose screen with this text and no recipient.
        EventBus.getDefault().post(new EventNavigateTo(create(null, item.getText()), true));
    }

    /**
     * Asks for confirmation first. The wording says delete in trash or no-trash mode, and move to
     * trash otherwise, matching the menu label.
     */
    private void attemptDelete(SMSMessage item, boolean deleteForever) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.warning)
                .setMessage(mMode == Rule.MODE_TRASHED || deleteForever ? R.string.delete_item_question : R.string.trash_item_question)
                .setPositiveButton(R.string.ok, (d, which) -> ((App) getContext().getApplicationContext()).deleteMessages(Collections.singletonList(item), mMode, deleteForever)).setNegativeButton(R.string.cancel, null).show();
    }

    private void blockNumber(final SMSMessage item) {
        // Starts a number rule from the sender's number alone.
        final List<String> strings = Collections.singletonList(item.getNumber());
        editRule(strings, Rule.Filter.NUMBER);
    }


    private void blockText(SMSMessage item) {
        // Splits on runs of non-word characters. Example: "Win a prize!" gives Win, a, prize. Text
        // starting with punctuation yields an empty first entry.
        final String[] split = item.getText().split("\\W+");
        final List<String> strings = Arrays.asList(split);
        ViewUtils.pickWordsAndExecute(getContext(), strings, list -> {
            // Choosing no words only shows a warning and creates no rule.
            if (list.isEmpty()) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.warning)
                        .setMessage(R.string.you_did_not_choose_words)
                        .setPositiveButton(R.string.ok, null).show();
            } else
                editRule(list, Rule.Filter.KEYWORD);
        });
    }

    private void editRule(final List<String> list, Rule.Filter type) {
        // Lets the user add the values to an existing rule of the same filter type, or pick none
        // to start a new rule. Either way the rule editor opens with the values passed along.
        final List<Rule> similar = Utils.findSimilarRules(getContext(), type);
        ViewUtils.pickRuleAndExecute(getContext(), similar, false, R.string.rules,
                rule -> EventBus.getDefault().post(new EventNavigateTo(rule == null ? EditRuleFragment.create(type, list) : EditRuleFragment.create(rule, list), true)));
    }

    private void showRules(SMSMessage item) {
        // Lists the rules stored on the message. Picking one opens it for editing.
        ViewUtils.pickRuleAndExecute(getContext(), item.getRulesList(), true, R.string.applied_rules, rule -> EventBus.getDefault().post(new EventNavigateTo(EditRuleFragment.create(rule), true)));
    }

    @Override
    @IdRes
    public int getDrawerMenuId() {
        // Uses the arguments rather than mMode, so the drawer item is known even before
        // onCreateView. The main view and any unlisted mode select the main item.
        final int mode = readMode();
        final int selected;
        switch (mode) {
            case Rule.MODE_TRASHED:
                selected = R.id.menu_trashed;
                break;
            case Rule.MODE_STARRED:
                selected = R.id.menu_starred;
                break;
            case Rule.MODE_DENY:
                selected = R.id.menu_blocked;
                break;
            default:
                selected = R.id.menu_main;
                break;
        }
        return selected;
    }

    private void openContact(Contact contact) {
        // Nothing happens for contacts without an id, which is how unknown numbers avoid a broken
        // contacts lookup.
        if (contact != null) {
            final String id = contact.getId();
            if (!TextUtils.isEmpty(id)) {
                Intent viewContactIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(mMainContact.getId()));
                viewContactIntent.setData(uri);
                startActivity(viewContactIntent);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Outside selection the draft is saved and false lets the back press proceed. In selection
        // the press only leaves selection and is consumed.
        if (!isChoosing) {
            saveDraft();
            return false;
        }
        mChosen.clear();
        isChoosing = false;
        mAdapter.notifyDataSetChanged();
        refreshMenu();
        return true;
    }

    private void saveDraft() {
        // Drafts are kept only for a known contact in the main view, the same case in which create
        // restores them. An empty field is stored too.
        if (mMode == Rule.MODE_ALLOW && mMainContact != null) {
            final View root = getView();
            if (root != null) {
                EditText messageField = (EditText) root.findViewById(R.id.message_field);
                mMainContact.setDraft(messageField.getText().toString());
            }
        }
    }

    private void refreshMenu() {
        final FragmentActivity fragmentActivity = getActivity();
        // Makes the activity rebuild the options menu so the visibility rules in getMenuHolder run
        // again.
        if (fragmentActivity != null)
            fragmentActivity.invalidateOptionsMenu();
    }

    @Override
    public boolean blocksClose() {
        // Leaving never blocks, but the draft is saved on the way out.
        saveDraft();
        return false;
    }

    /**
     * Inner adapter over the outer mAdapterList, the visible and possibly filtered rows. Every
     * change to that list is posted to the list view so it happens on the UI thread before
     * notifyDataSetChanged.
     */
    final class MessageAdapter extends ArrayAdapter<SMSMessage> {
        @NonNull
        private final Set<SMSMessage> pending = Collections.synchronizedSet(new HashSet<>());
        /**
         * Fixed at construction: SIM icons appear on rows only when more than one SIM was known
         * then.
         */
        private final boolean shouldShowSim;
        private final Filter mFilter;
        private App mApp;

        MessageAdapter(Context context) {
            super(context, R.layout.thread_row, mAdapterList);
            mApp = (App) context.getApplicationContext();
            shouldShowSim = mApp.getSIMs().size() > 1;
            // performFiltering runs on a filter worker thread. An empty query gives the whole
            // master set, and otherwise it does a case-insensitive substring match on the text.
            // The loop locks mFullList because iterating a synchronized set requires holding its
            // lock. Example: "bus" matches "The Bus is late".
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final List<SMSMessage> filtered = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0)
                        filtered.addAll(mFullList);
                    else
                        synchronized (mFullList) {
                            for (SMSMessage item : mFullList) {
                                String message = constraint.toString().toLowerCase();
                                if (item.getText().toLowerCase(Locale.getDefault()).contains(message))
                                    filtered.add(item);
                            }
                        }
                    final FilterResults filterResults = new FilterResults();
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Results pass through swap, so the filtered list is also sorted by date and
                    // scrolled to its end.
                    swap((List<SMSMessage>) results.values);
                }
            };
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
            // Rows are recycled, so every branch below sets each view's state instead of relying
            // on defaults.
            final View rootView = convertView == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_row, parent, false) : convertView;
            final SMSMessage sms = getItem(position);
            // A null item hides the recycled row rather than showing another message's content.
            if (sms == null) {
                rootView.setVisibility(View.INVISIBLE);
                return rootView;
            } else
                rootView.setVisibility(View.VISIBLE);

            final TextView date = (TextView) rootView.findViewById(R.id.date);
            final TextView messageView = (TextView) rootView.findViewById(R.id.message);
            final ImageView status = (ImageView) rootView.findViewById(R.id.status);
            final ImageView contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
            final ImageView simSlot = (ImageView) rootView.findViewById(R.id.sim_icon);
            final ToggleButton star = (ToggleButton) rootView.findViewById(R.id.tb_star);

            final Bitmap iconBitmap;
            if (shouldShowSim) {
                final SubscriptionInfoWrapper sim = mApp.getSim(sms.getSubscriptionId());
                // Rows get a SIM icon only when the App knows the message's subscription.
                iconBitmap = sim == null ? null : sim.createIconBitmap(getContext());
            } else
                iconBitmap = null;
            if (iconBitmap == null)
                simSlot.setVisibility(View.GONE);
            else {
                simSlot.setVisibility(View.VISIBLE);
                simSlot.setImageBitmap(iconBitmap);
            }
            final boolean isOut = sms instanceof SMSMessage.Out;
            // A status image id of 0 means no icon, and incoming messages never show one.
            final int statusImage = isOut ? ((SMSMessage.Out) sms).getStatusImage() : 0;
            if (statusImage != 0) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(statusImage);
            } else
                status.setVisibility(View.GONE);
            View bubble = rootView.findViewById(R.id.msg_back);
            if (isOut) {
                bubble.setBackground(ContextCompat.getDrawable(getContext(), ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_OUT_MSG_BG)));
            } else {
                if (sms.isRead()) {
                    // A row still holding the fade-in background keeps it, so a rebind does not
                    // cut off a transition started earlier.
                    final Drawable back = bubble.getBackground();
                    if (!(back instanceof TransitionDrawable))
                        bubble.setBackground(ContextCompat.getDrawable(getContext(), ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_IN_MSG_BG)));
                } else {
                    // Unread incoming messages fade over one second, and marking them read is
                    // started only once per message.
                    bubble.setBackground(ContextCompat.getDrawable(getContext(), ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_ANIM_MSG_BG)));
                    ((TransitionDrawable) bubble.getBackground()).startTransition(SECOND);
                    if (!pending.contains(sms)) {
                        pending.add(sms);
                        markAsRead((SMSMessage.In) sms, () -> this.pending.remove(sms));
                    }
                }
            }
            final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.choose);
            // The old listener is removed before setChecked, otherwise a recycled row's listener
            // would tick or untick the message it showed before.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(isChoosing ? View.VISIBLE : View.GONE);
            checkBox.setChecked(mChosen.contains(sms));
            checkBox.setOnCheckedChangeListener((b, isChecked) -> {
                if (isChecked)
                    mChosen.add(sms);
                else
                    mChosen.remove(sms);
                // Redraws and refreshes the menu so the delete item follows whether anything is
                // ticked.
                mAdapter.notifyDataSetChanged();
                refreshMenu();
            });

            date.setText(sms.getReadableDate(getContext(), true));

            messageView.setGravity(isOut ? Gravity.END : Gravity.START);
            messageView.setText(sms.getText());
            // Each link type is applied separately, and its exceptions are swallowed so one
            // failing type does not abort binding the row. addLinks drops the links it finds
            // already there, so each call also asks again for the types that worked before it.
            int linked = 0;
            for (int linkMask : new int[]{Linkify.EMAIL_ADDRESSES, Linkify.MAP_ADDRESSES, Linkify.PHONE_NUMBERS, Linkify.WEB_URLS}) {
                try {
                    // linked holds the types already applied, so each call re-adds them together
                    // with the new type.
                    Linkify.addLinks(messageView, linked | linkMask);
                    linked |= linkMask;
                } catch (Exception ignored) {
                }
            }

            // Cancels any image load still running for the recycled view, so an older contact
            // picture cannot land on this row.
            Picasso.get().cancelRequest(contactImage);
            contactImage.setImageDrawable(null);
            contactImage.setOnClickListener(null);
            // An avatar goes on the first incoming message of each run. Example: In, In, Out, In
            // shows avatars at positions 0 and 3.
            boolean shouldShowAvatar = !isOut && (position == 0 || getItem(position - 1) instanceof SMSMessage.Out);
            if (!isOut) {
                if (shouldShowAvatar) {
                    ViewUtils.loadImage(getContext(), mMainContact, contactImage, R.drawable.ic_person);
                    contactImage.setOnClickListener(v -> openContact(mMainContact));
                } else {
                    contactImage.setImageDrawable(null);
                }
            }

            // Same listener reset as the checkbox. A toggle writes the starred flag and asks for
            // counters to be refreshed.
            star.setOnCheckedChangeListener(null);
            star.setChecked(sms.isStarred());
            star.setOnCheckedChangeListener((b, isChecked) -> {
                sms.setStarred(isChecked);
                EventBus.getDefault().post(new EventShouldUpdateCounters());
            });

            // Outgoing bubbles are padded from the start and incoming from the end, which pushes
            // them to opposite sides.
            rootView.findViewById(R.id.start_padding).setVisibility(isOut ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.end_padding).setVisibility(!isOut ? View.VISIBLE : View.GONE);

            rootView.setOnLongClickListener(v -> itemMenuFunction.call(sms));
            return rootView;
        }

        /**
         * Runs on its own thread: it sets the read flag, saves through the App, then the callback
         * drops the message from pending.
         */
        private void markAsRead(final SMSMessage.In sms, final Action0 callback) {
            new Thread(() -> {
                sms.setRead(true);
                ((App) getContext().getApplicationContext()).onNewMessageWithSave(false, sms);
                callback.call();
            }).start();
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Sorts a copy off the UI thread. If sorting throws, the error is printed and the copy is
         * shown in its original order. The posted step replaces the visible rows and scrolls to
         * the newest message.
         */
        private void swap(Collection<SMSMessage> collection) {
            final List<SMSMessage> sorted = new ArrayList<>(collection);
            try {
                Collections.sort(sorted, SMSMessage.DATE_ASC);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mListView.post(() -> {
                mAdapterList.clear();
                mAdapterList.addAll(sorted);
                notifyDataSetChanged();
                mListView.setSelection(getCount() - 1);
            });
        }

        /**
         * Remove-then-add keeps one row per message when an updated copy arrives, and the re-sort
         * puts it in date order.
         */
        private void onNew(SMSMessage sms) {
            mListView.post(() -> {
                mAdapterList.remove(sms);
                mAdapterList.add(sms);
                Collections.sort(mAdapterList, SMSMessage.DATE_ASC);
                notifyDataSetChanged();
            });
        }

        /**
         * Removes only the given rows. Leaving the screen when nothing remains is handled by the
         * caller.
         */
        private void onDelete(final List<SMSMessage> list) {
            mListView.post(() -> {
                mAdapterList.removeAll(list);
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Rows currently shown, possibly filtered, and the backing list of MessageAdapter. It is
     * initialised when the fragment is constructed, before onCreateView builds the adapter over
     * it.
     */
    private final List<SMSMessage> mAdapterList = new ArrayList<>();

}
