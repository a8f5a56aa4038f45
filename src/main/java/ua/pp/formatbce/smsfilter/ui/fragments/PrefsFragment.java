/*
 * Shows the app's settings screen from an XML preference resource and reacts directly to a few of
 * its entries. onCreatePreferences wires change listeners for the theme, no-trash and hide-blocked
 * entries, and hides the SIM chooser unless the App reports more than one SIM.
 * onPreferenceTreeClick sends taps on action-style keys to a ringtone picker, template dialogs,
 * backup or restore in MainActivity, or the system notification settings. The picked ringtone
 * comes back through onActivityResult and is written to the default SharedPreferences kept in
 * mPrefs. That field is assigned in onViewCreated, so the handlers that use it rely on the view
 * having been created.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import rx.functions.Action0;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.model.db.TemplateItem;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class PrefsFragment extends TitlePreferenceFragment implements IRoot, IDrawerIdProvider {

    /**
     * These keys are looked up with findPreference and cast, so each must exist in the settings
     * XML with a matching widget type, or the lookup returns null and the call on it fails.
     */
    public static final String KEY_CHOOSE_SIM                = "choose_sim";
    public static final String KEY_DELIVERY_REPORT           = "delivery_report";
    public static final String KEY_THEME_PREFERENCE          = "dark_theme";
    public static final String KEY_RINGTONE_PREFERENCE       = "notify_ring";
    public static final String KEY_NOTIFY_COLOR              = "notify_color";
    public static final String KEY_NOTIFY_VIBRATE            = "notify_vibrate";
    public static final String KEY_NOTIFY_BLOCKED            = "notify_blocked";
    public static final String KEY_HIDE_BLOCKED              = "hide_blocked";
    public static final String KEY_RULES_SAVE                = "data_backup";
    public static final String KEY_RULES_RESTORE             = "data_restore";
    public static final String KEY_NO_TRASH                  = "no_trash";
    public static final String KEY_READ_ON_DISMISS           = "read_on_dismiss";
    public static final String KEY_TEMPLATES                 = "templates";
    public static final String KEY_NOTIF_SETTINGS            = "notification_settings";

    /**
     * Identifies the ringtone picker's reply in onActivityResult; it only needs to differ from
     * other request codes this fragment starts.
     */
    private static final int REQUEST_RINGTONE = 9124;

    private SharedPreferences mPrefs;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The default SharedPreferences is the same store the preference widgets persist to, so
        // values written here and values set through the screen share one set of keys.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Asks the host activity to rebuild its options menu for this screen as soon as the
        // fragment is attached.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.settings);

        // Returning true accepts the new value, and recreating the activity makes the chosen theme
        // take effect.
        findPreference(KEY_THEME_PREFERENCE).setOnPreferenceChangeListener((preference, newValue) -> {
            getActivity().recreate();

            return true;
        });

        final CheckBoxPreference prefNoTrash = (CheckBoxPreference) findPreference(KEY_NO_TRASH);

        prefNoTrash.setOnPreferenceChangeListener((preference, newValue) -> {
            // Only switching the option on shows the warning; Boolean.TRUE.equals handles the
            // Object-typed new value without a cast.
            if (Boolean.TRUE.equals(newValue)) {
                // The listener has already returned true, so the box is checked; if the user
                // cancels, this callback unticks it again.
                warnUserNoTrash(() -> prefNoTrash.setChecked(false));
            }

            return true;
        });

        final CheckBoxPreference prefHideBlocked = (CheckBoxPreference) findPreference(KEY_HIDE_BLOCKED);

        prefHideBlocked.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new hide-blocked state is forwarded to the App object as a plain boolean right
            // away.
            final Context context = getContext();
            ((App)context.getApplicationContext()).onHideBlockedChanged(
                    Boolean.TRUE.equals(newValue));

            return true;
        });

        // The SIM chooser is shown only when the App lists two or more SIMs; with zero or one it
        // stays hidden.
        findPreference(KEY_CHOOSE_SIM).setVisible(((App) getContext().getApplicationContext()).getSIMs().size() > 1);

    }


    /**
     * Clicking OK keeps the new setting. Clicking Cancel writes false for the no-trash key
     * straight into the preferences and then runs the callback, so the stored value and the
     * checkbox both end up off.
     */
    private void warnUserNoTrash(Action0 onUnsubscribed) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.no_trash_warning)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    mPrefs.edit().putBoolean(KEY_NO_TRASH, false).apply();

                    onUnsubscribed.call();
                }).show();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        switch (preference.getKey()) {
            case KEY_RINGTONE_PREFERENCE: {
                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // The stored string has three states. Null means no choice yet, which preselects
                // the system default notification sound. An empty string means the user picked
                // silence, which passes a null existing URI. Anything else is parsed as the
                // ringtone's URI.
                final String uriString = mPrefs.getString(KEY_RINGTONE_PREFERENCE, null);
                final Uri uri = uriString == null
                        ? Settings.System.DEFAULT_NOTIFICATION_URI
                        : uriString.isEmpty()
                        ? null
                        : Uri.parse(uriString);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

                // The reply arrives in onActivityResult tagged with REQUEST_RINGTONE.
                startActivityForResult(intent, REQUEST_RINGTONE);

                return true;
            }

            case KEY_TEMPLATES: {
                showTemplates();
                return true;
            }

            // The cast requires the fragment to be hosted by MainActivity; the backup and restore
            // work itself is done there.
            case KEY_RULES_SAVE: {
                 ((MainActivity) getActivity()).backupData();

                 return true;
            }

            case KEY_RULES_RESTORE: {
                ((MainActivity) getActivity()).restoreData();

                return true;
            }

            case KEY_NOTIF_SETTINGS: {
                // The per-app notification settings screen exists only from Android O (API 26) on.
                // On older versions the tap does nothing but is still reported as handled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                    startActivity(intent);
                }

                return true;
            }

            default:
                // Any other key falls back to the default handling, which is what toggles ordinary
                // checkbox entries.
                return super.onPreferenceTreeClick(preference);
        }
    }

    private void showTemplates() {
        // Templates are re-read from storage on each call, so reopening the list after an edit
        // shows the saved state.
        final List<TemplateItem> templates = TemplateItem.listAll(TemplateItem.class);
        // With no templates saved, the list step is skipped and an empty new-template dialog opens
        // directly.
        if (templates.isEmpty()) {
            showTemplateEditDialog(null, null);
        } else {
            // Editing a picked template passes showTemplates as the dismiss action, so the list
            // reappears, freshly loaded, after each save, delete or cancel.
            ViewUtils.showTemplates(getActivity(), templates, templateItem ->
                    showTemplateEditDialog(templateItem, this::showTemplates), true);
        }
    }

    /**
     * A null item means a new template: empty fields, the new-template title, and no delete
     * button. A non-null item is pre-filled and is edited in place.
     */
    private void showTemplateEditDialog(TemplateItem item, Action0 onDismiss) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_template_edit, null);
        final EditText etTitle = ViewUtils.findById(view, R.id.et_title);
        etTitle.setText(item == null ? "" : item.getTitle());
        final EditText etMessage = ViewUtils.findById(view, R.id.et_message);
        etMessage.setText(item == null ? "" : item.getMessage());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(item == null ? R.string.new_template : R.string.template)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    final String title = etTitle.getText().toString();
                    final String message = etMessage.getText().toString();
                    // Save either inserts a new TemplateItem or updates the existing one with the
                    // typed title and message.
                    if (item == null) {
                        new TemplateItem(title, message).save();
                    } else {
                        item.set(title, message).save();
                    }

                    dialog.dismiss();
                })
                .setNeutralButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    if (onDismiss != null) {
                        onDismiss.call();
                    }
                });

        // Delete is offered only for an existing template, since a new one has nothing stored yet.
        if (item != null)
            builder.setNegativeButton(R.string.delete, (dialog, which) -> {
                item.delete();

                dialog.dismiss();
            });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ringtone pick is handled here; a cancelled pick leaves the stored
        // value unchanged.
        if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI means the user chose silence. It is stored as an empty string,
            // which the click handler above maps back to a null existing URI.
            if (uri != null) {
                mPrefs.edit()
                        .putString(KEY_RINGTONE_PREFERENCE, uri.toString())
                        .apply();
            } else {
                mPrefs.edit()
                        .putString(KEY_RINGTONE_PREFERENCE, "")
                        .apply();
            }
        } else {
            // Results with any other request code, or that did not succeed, go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    @Override
    public String getTitle(Context context) {
        // The screen's title is the localized settings string.
        return context.getString(R.string.settings);
    }

    @Override
    public int getDrawerMenuId() {
        // Returning this menu id links the screen to the settings entry in the navigation drawer.
        return R.id.menu_settings;
    }

    @Override
    public boolean isRootSMSFragment() {
        return false;
    }
}
