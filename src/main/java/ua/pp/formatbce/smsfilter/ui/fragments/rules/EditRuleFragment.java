/*
 * Base screen for creating or editing a filter rule. Static factories put either an existing Rule
 * or a filter key into the arguments, and the filter picks the concrete subclass. onCreateView
 * inflates the shared layout plus the subclass layout, reads state from the arguments, then calls
 * readViews. mWasUpdated drives both Save visibility and the unsaved-changes prompt on back. Save
 * checks the name and validator, hands everything to RulesManager and navigates back when its
 * callback runs.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.IValidator;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.TitleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IActionBarColorProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ICloseBlocker;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IMenuProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IOnBackPress;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ISubtitleProvider;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public abstract class EditRuleFragment extends TitleFragment implements ISubtitleProvider, IDrawerIdProvider, IOnBackPress, ICloseBlocker, IMenuProvider, IActionBarColorProvider {
    private static final String PARAM_RULE = "param_rule";
    private static final String PARAM_TYPE = "param_type";
    private static final String PARAM_FORCE_UPDATED = "param_force_updated";
    public static final String PARAM_DATA = "param_data";
    public static final String PARAM_NAME = "param_name";

    /**
     * Package-visible so EditKnownRuleFragment can build its name from the mode.
     */
    boolean isAllow;
    /**
     * Null for a new rule; the filter then comes from the PARAM_TYPE key instead.
     */
    Rule mRule;
    /**
     * Set by edits and by PARAM_FORCE_UPDATED. Together with a name comparison it decides whether
     * there are unsaved changes.
     */
    boolean mWasUpdated;
    private boolean isActive;
    private RulesManager mRulesManager;
    private Rule.Filter mFilter;
    private TextView mName;

    @NonNull
    public static EditRuleFragment create(@NonNull Rule rule) {
        return create(rule, false);
    }

    @NonNull
    private static EditRuleFragment create(Rule rule, boolean wasUpdated) {
        // The Bundle size is only a capacity hint; it does not limit the number of entries.
        final Bundle args = new Bundle(2);
        args.putSerializable(PARAM_RULE, rule);
        args.putBoolean(PARAM_FORCE_UPDATED, wasUpdated);
        // The rule's filter decides which subclass is created, so the right editor is shown.
        final EditRuleFragment fragment = rule.getFilter().createFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static EditRuleFragment create(@NonNull Rule rule, @NonNull Collection<String> collection) {
        final Bundle args = new Bundle(3);
        args.putSerializable(PARAM_RULE, rule);
        args.putStringArrayList(PARAM_DATA, new ArrayList<>(collection));
        args.putBoolean(PARAM_FORCE_UPDATED, true);
        final EditRuleFragment fragment = rule.getFilter().createFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static EditRuleFragment create(@NonNull Rule.Filter filter, @NonNull Collection<String> collection) {
        final Bundle args = new Bundle(3);
        args.putInt(PARAM_TYPE, filter.getKey());
        final ArrayList<String> list = new ArrayList<>(collection);
        args.putStringArrayList(PARAM_DATA, list);
        args.putString(PARAM_NAME, list.get(0));
        final EditRuleFragment fragment = filter.createFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static EditRuleFragment create(@NonNull Rule.Filter filter) {
        final Bundle args = new Bundle(1);
        args.putInt(PARAM_TYPE, filter.getKey());
        final EditRuleFragment fragment = filter.createFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // saveRuleAndClose uses this manager, so a save only works after the view has been
        // created.
        mRulesManager = RulesManager.getInstance(getContext());
        final View rootView = inflater.inflate(R.layout.fragment_edit_rule, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND)));
        final int layout = getSpecificLayout();
        // A subclass that returns 0 or less from getSpecificLayout adds nothing to the frame.
        if (layout > 0) {
            final View view = inflater.inflate(layout, (ViewGroup) ViewUtils.findById(rootView, R.id.frame), false);
            ((ViewGroup) ViewUtils.findById(rootView, R.id.frame)).addView(view);
        }
        // This relies on arguments set by one of the create factories; a fragment without
        // arguments fails here with a NullPointerException.
        mRule = (Rule) getArguments().getSerializable(PARAM_RULE);
        mFilter = mRule == null ? Rule.Filter.getByKey(getArguments().getInt(PARAM_TYPE, -1)) : mRule.getFilter();
        mName = ViewUtils.findById(rootView, R.id.et_name);
        isActive = mRule == null || mRule.isEnabled();
        // Existing rules keep their state. A new rule starts enabled and in deny mode.
        isAllow = mRule != null && mRule.getMode() == Rule.MODE_ALLOW;

        // Name priority: the existing rule's name, then PARAM_NAME (the first data item), then a
        // date-stamped default. The name is set before the watcher is attached, so filling it in
        // does not count as an edit.
        mName.setText(mRule == null ? getArguments().getString(PARAM_NAME, getDefaultName()) : mRule.getName());
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A name edit that leaves a non-empty name sets the flag. Clearing the name keeps
                // the flag that earlier edits set.
                mWasUpdated |= !mName.getText().toString().isEmpty();
                getActivity().invalidateOptionsMenu();
            }
        });

        // This runs after the watcher is attached, overwriting the flag, and before readViews. A
        // subclass that calls setUpdated in readViews, as EditKnownRuleFragment does, therefore
        // keeps its flag.
        mWasUpdated = getArguments().getBoolean(PARAM_FORCE_UPDATED, false);

        readViews(rootView);
        // The host activity must be a MainActivity, or this cast throws.
        FragmentActivity activity = getActivity();
        activity.invalidateOptionsMenu();
        ((MainActivity) activity).switchActionBarColor(this);
        return rootView;
    }

    private String getDefaultName() {
        // Produces the rule label, a space, and the current local time as day.month.year
        // hour:minute, with each field zero-padded.
        return getString(R.string.rule) + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date());
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        // Reads the arguments rather than fields, so a title is available before onCreateView
        // runs. It falls back to new_rule when the key matches no filter.
        final Rule rule = (Rule) getArguments().getSerializable(PARAM_RULE);
        final Rule.Filter type = rule == null ? Rule.Filter.getByKey(getArguments().getInt(PARAM_TYPE, -1)) : rule.getFilter();
        return context.getString(type == null ? R.string.new_rule : type.getNameRes());
    }

    @Nullable
    @Override
    public String getSubtitle(@NonNull Context context) {
        final Rule rule = (Rule) getArguments().getSerializable(PARAM_RULE);
        final Rule.Filter type = rule == null ? Rule.Filter.getByKey(getArguments().getInt(PARAM_TYPE, -1)) : rule.getFilter();
        // There is no subtitle when no filter can be resolved.
        return type == null ? null : context.getString(type.getExplanation());
    }

    @CallSuper
    void tryToSaveRule(Context context) {
        if (context != null)
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mName.getWindowToken(), 0);

        // The validator check runs after the name check, so its text replaces the name error when
        // both fail. In either case, OK in the dialog still saves; with a null context nothing is
        // saved at all.
        String error = null, message = null;

        if (getName().isEmpty()) {
            error = getString(R.string.name_empty);
            message = getString(R.string.name_empty_msg);
        }

        // getValidator is called here and again in saveRuleAndClose. In the contact and number
        // fragments, each call may add the pending field text to the list again.
        if (getValidator() == null) {
            error = getString(R.string.no_params);
            message = getString(R.string.if_proceed_will_be_deleted);
        }

        if (context != null) {
            if (error != null) {
                new AlertDialog.Builder(context)
                        .setTitle(error)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> saveRuleAndClose())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                saveRuleAndClose();
            }
        }
    }

    private void saveRuleAndClose() {
        // The Handler is bound to the calling thread's looper. Back navigation is posted to that
        // thread, whatever thread RulesManager runs the callback on.
        final Handler handler = new Handler();
        // MODE_ALLOW or MODE_DENY, matching how isAllow is read in onCreateView.
        mRulesManager.createOrUpdateRule(mRule, getContext(),
                isAllow ? Rule.MODE_ALLOW : Rule.MODE_DENY,
                getName(),
                mFilter,
                getValidator(),
                isActive,
                () -> {
                    // The activity is checked when the callback runs, because the fragment may
                    // have been detached during the save.
                    if (getActivity() != null)
                        handler.post(() -> ((MainActivity) getActivity()).back(true));
                });
    }

    /**
     * Called once from onCreateView, after the base fields are set, to wire up subclass views and
     * load their state.
     */
    protected abstract void readViews(@NonNull View parentView);

    /**
     * Package-visible and overridden by EditKnownRuleFragment, which builds the name instead of
     * reading the field.
     */
    String getName() {
        return mName.getText().toString();
    }

    protected abstract @Nullable
    IValidator getValidator();

    protected void setUpdated() {
        mWasUpdated = true;
        // Invalidates the menu so Save becomes visible straight after the first change.
        getActivity().invalidateOptionsMenu();
    }

    @NonNull
    @Override
    public MenuHolder getMenuHolder() {
        // The first lambda refreshes Save visibility and the icons each time the menu is
        // invalidated; the second handles clicks.
        return new MenuHolder(R.menu.rule_menu, menu -> {
            menu.findItem(R.id.menu_save).setVisible(wasUpdated());
            menu.findItem(R.id.menu_allow_deny).setIcon(isAllow ? R.drawable.ic_unlock_white : R.drawable.ic_lock_white);
            menu.findItem(R.id.menu_on_off).setIcon(isActive ? R.drawable.ic_switch_off : R.drawable.ic_switch_on);
        }, menuItemId -> {
            FragmentActivity activity = getActivity();
            if (menuItemId == R.id.menu_save)
                tryToSaveRule(activity);
            else if (menuItemId == R.id.menu_allow_deny) {
                // Both toggles count as changes and recolour the action bar through
                // getActionBarColor.
                isAllow = !isAllow;
                setUpdated();
                activity.invalidateOptionsMenu();
                ((MainActivity) activity).switchActionBarColor(this);
            } else if (menuItemId == R.id.menu_on_off) {
                isActive = !isActive;
                setUpdated();
                activity.invalidateOptionsMenu();
                ((MainActivity) activity).switchActionBarColor(this);
            }
        });
    }

    protected abstract @LayoutRes
    int getSpecificLayout();

    protected boolean wasUpdated() {
        // Also true when an existing rule's name differs from the field, even if the flag is
        // unset. For example, clearing the name "Spam" leaves "" and counts as a change, although
        // the watcher does not set the flag for an empty name.
        return mWasUpdated || (mRule != null && !mName.getText().toString().equals(mRule.getName()));
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to consume back while the dialog is open, and false so the host does its
        // normal back handling.
        if (wasUpdated()) {
            // Exit discards the changes. Save and exit runs the full check in tryToSaveRule,
            // including its own dialogs.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.exit_without_save)
                    .setNegativeButton(R.string.exit, (dialog, which) -> ((MainActivity) getActivity()).back(true))
                    .setPositiveButton(R.string.save_and_exit, (dialog, which) -> tryToSaveRule(getActivity()))
                    .setNeutralButton(R.string.cancel, null)
                    .show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean blocksClose() {
        // Shows the same unsaved-changes dialog as a side effect, and reports whether it did.
        return onBackPressed();
    }

    @Override
    public int getActionBarColor() {
        // Green for an active allow rule, red for an active deny rule, and the primary colour for
        // any inactive rule.
        return isActive ? isAllow ? ThemeManager.COLOR_ACTIONBAR_GREEN : ThemeManager.COLOR_ACTIONBAR_RED :
                ThemeManager.COLOR_PRIMARY;
    }

    @Override
    public @IdRes
    int getDrawerMenuId() {
        return R.id.menu_rules;
    }
}
