/*
 * Tests the settings screen, the template editor and backup and restore. settings opens
 * PrefsFragment from the drawer, and click lets the fragment handle a preference before falling
 * back to the preference's own click, then settles. Results are checked in the default
 * SharedPreferences, in intents caught by ShadowActivity and in the text of the latest dialog.
 * restore answers the file picker with a given Uri, so invalid and valid backup files take the
 * same path.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.model.db.TemplateItem;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15, 16 and 17: settings, templates, backup and restore. */
public class SettingsTest extends Host {

	private static PrefsFragment settings(MainActivity activity) throws InterruptedException {
		ListsTest.navigate(activity, R.id.menu_settings);
		return (PrefsFragment) current(activity);
	}

	/**
	 * onPreferenceTreeClick returns true when the fragment handled the click; otherwise
	 * performClick runs the preference's own action, such as toggling a checkbox.
	 */
	private static void click(PrefsFragment settings, String key) throws InterruptedException {
		Preference preference = settings.findPreference(key);
		if (!settings.onPreferenceTreeClick(preference)) {
			preference.performClick();
		}
		settle();
	}

	/**
	 * Reads the message view of the newest dialog; that dialog must have one.
	 */
	private String message() {
		return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void darkThemeRecreatesTheScreenInDarkColours() throws Exception {
		MainActivity activity = launch();
		// Switching the dark theme stores true and recreates the activity, so the new instance is
		// fetched from launched and differs from the old one.
		click(settings(activity), "dark_theme");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dark_theme", false));
		settle();
		MainActivity recreated = launched.get();
		assertTrue(recreated != activity);
		assertEquals(R.color.dark_colorPrimaryDark, ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND));
		assertEquals(app.getColor(R.color.dark_colorPrimaryDark), ((ColorDrawable) recreated.findViewById(R.id.content_main).getBackground()).getColor());
	}

	@Test
	public void ringtoneColourAndNotificationSettings() throws Exception {
		MainActivity activity = launch();
		PrefsFragment settings = settings(activity);
		// The ringtone picker is started for a result, and the picked URI is stored as a string
		// under "notify_ring".
		click(settings, "notify_ring");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("notify_ring", null));

		click(settings, "notify_color");
		android.app.Dialog picker2 = latestDialog();
		assertTrue(picker2.isShowing());
		View content = picker2.findViewById(android.R.id.content);
		java.util.List<SeekBar> bars = new java.util.ArrayList<>();
		// The colour picker's SeekBars are collected in layout order. Bars 1 to 3 are set to 255,
		// 0, 0 and the stored colour comes out as Color.RED, so those three bars set the red,
		// green and blue channels.
		collectBars(content, bars);
		bars.get(1).setProgress(255);
		bars.get(2).setProgress(0);
		bars.get(3).setProgress(0);
		clickButton(content, app.getString(android.R.string.ok));
		assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(app).getInt("notify_color", 0));

		click(settings, "notification_settings");
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// With no SIMs set up in this test, the choose_sim preference is hidden.
		assertFalse(settings.findPreference("choose_sim").isVisible());
	}

	/**
	 * Depth-first in child order, so index 0 is the first SeekBar in the layout.
	 */
	private static void collectBars(View view, java.util.List<SeekBar> bars) {
		if (view instanceof SeekBar) {
			bars.add((SeekBar) view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectBars(((android.view.ViewGroup) view).getChildAt(i), bars);
			}
		}
	}

	/**
	 * Clicks the first Button whose text matches exactly and stops as soon as one click returns
	 * true; returns false when no button matches.
	 */
	private static boolean clickButton(View view, String text) {
		if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text)) {
			return view.performClick();
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (clickButton(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void noTrashWarnsAndHideBlockedHidesTheCounter() throws Exception {
		MainActivity activity = launch();
		app.getContentResolver();
		PrefsFragment settings = settings(activity);
		// Turning on no_trash first shows a warning; the negative answer leaves the box unchecked.
		click(settings, "no_trash");
		assertEquals(app.getString(R.string.no_trash_warning), message());
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(((CheckBoxPreference) settings.findPreference("no_trash")).isChecked());
		// Reading with a default of true proves that false was written, not merely left unset.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("no_trash", true));

		ua.pp.formatbce.smsfilter.core.filters.RulesManager.getInstance(app).createOrUpdateRule(null, app, 2, "Spam",
				ua.pp.formatbce.smsfilter.core.filters.Rule.Filter.NUMBER,
				new ua.pp.formatbce.smsfilter.core.filters.NumbersValidator(java.util.Collections.singleton(STRANGER)), true, null);
		settle();
		// A deny-by-number rule for the stranger fills the blocked counter, which hide_blocked
		// then removes.
		assertEquals("1 (1)", counter(activity, R.id.menu_blocked));
		click(settings, "hide_blocked");
		settle();
		assertNull(counter(activity, R.id.menu_blocked));
	}

	@Test
	public void deliveryReportOffSendsWithoutAReport() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delivery_report", false).apply();
		MainActivity activity = ThreadTest.openFirstThread(launch());
		ThreadTest.send(activity, "No report please");
		// With delivery reports off, the SmsManager shadow's last sent message has no delivery
		// intent.
		assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent());
	}

	@Test
	public void templatesAreAddedEditedDeletedAndInserted() throws Exception {
		MainActivity activity = launch();
		PrefsFragment settings = settings(activity);
		// With no templates, the templates preference opens an empty editor; the positive button
		// saves it.
		click(settings, "templates");
		((EditText) latestDialog().findViewById(R.id.et_title)).setText("Late");
		((EditText) latestDialog().findViewById(R.id.et_message)).setText("Running late, sorry");
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(1, TemplateItem.count(TemplateItem.class));

		// With one template stored, the preference lists it; choosing it opens it for editing and
		// the positive button saves the change.
		click(settings, "templates");
		choose("Late");
		((EditText) latestDialog().findViewById(R.id.et_message)).setText("Running very late");
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("Running very late", TemplateItem.listAll(TemplateItem.class).get(0).getMessage());
		// The next positive tap opens a fresh editor, whose template is saved as a second one.
		tap(DialogInterface.BUTTON_POSITIVE);
		((EditText) latestDialog().findViewById(R.id.et_title)).setText("Soon");
		((EditText) latestDialog().findViewById(R.id.et_message)).setText("Home soon");
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(2, TemplateItem.count(TemplateItem.class));
		// Choosing "Soon" and answering negative deletes it, leaving 1 template.
		choose("Soon");
		tap(DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertEquals(1, TemplateItem.count(TemplateItem.class));
		dismissDialogs();

		ListsTest.navigate(activity, R.id.menu_main);
		ThreadTest.openFirstThread(activity);
		// The thread's templates button lists templates, and choosing one puts its text in the
		// message field.
		activity.findViewById(R.id.templates_btn).performClick();
		choose("Late");
		assertEquals("Running very late", ((EditText) activity.findViewById(R.id.message_field)).getText().toString());
	}

	@Test
	public void backupIsCopiedAndRestoredOnlyFromABackupFile() throws Exception {
		MainActivity activity = launch();
		PrefsFragment settings = settings(activity);
		click(settings, "data_backup");
		// After confirmation exactly one ".cbb" file is written, and the result message names its
		// full path.
		tap(DialogInterface.BUTTON_POSITIVE);
		// The folder is fixed when the class loads, as on a phone; here an earlier test may have loaded it.
		java.lang.reflect.Field folder = MainActivity.class.getDeclaredField("DEFAULT_BACKUP_LOCATION");
		folder.setAccessible(true);
		File[] backups = new File((String) folder.get(null)).listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName().endsWith(".cbb"));
		assertTrue(message().contains(backups[0].getAbsolutePath()));

		// A plain text file is reported as not a backup, while a missing ".cbb" file and an http
		// Uri are both reported as unreadable.
		File notBackup = new File(backups[0].getParent(), "notes.txt");
		Files.write(notBackup.toPath(), "x".getBytes());
		restore(activity, settings, Uri.fromFile(notBackup));
		assertEquals(app.getString(R.string.file_is_not_backup), message());
		restore(activity, settings, Uri.fromFile(new File(backups[0].getParent(), "gone.cbb")));
		assertEquals(app.getString(R.string.cannot_read_file), message());
		restore(activity, settings, Uri.parse("http://example.invalid/x.cbb"));
		assertEquals(app.getString(R.string.cannot_read_file), message());

		// A real backup asks for confirmation, then reports success.
		restore(activity, settings, Uri.fromFile(backups[0]));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.restored_successfully), message());
		// The next positive tap ends the process, which the test catches as Exit with status 0;
		// reaching fail means the process went on running.
		try {
			tap(DialogInterface.BUTTON_POSITIVE);
			fail("the process should end after a restore");
		} catch (Exit exit) {
			assertEquals(0, exit.status);
		}
	}

	/**
	 * Checks that the picker asks for any type with ACTION_GET_CONTENT, then answers RESULT_OK
	 * with the given Uri as the result data.
	 */
	private void restore(MainActivity activity, PrefsFragment settings, Uri picked) throws InterruptedException {
		click(settings, "data_restore");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("*/*", pick.intent.getType());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}
}
