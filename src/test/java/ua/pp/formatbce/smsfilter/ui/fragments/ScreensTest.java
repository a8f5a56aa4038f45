/*
 * Covers the statistics screen, the donation prompt, the what's-new and about dialogs, the contact
 * actions and sending with several SIMs. Blocked history comes from BlockedInfo records saved
 * straight into the database, and multi-SIM setups come from Robolectric's SubscriptionManager
 * shadow. The activity's outgoing intents are caught through its ShadowActivity, and results are
 * fed back with receiveResult. Dialogs are checked by the text of their title or message views.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import lecho.lib.hellocharts.view.LineChartView;
import org.greenrobot.eventbus.EventBus;
import phone.ContactsStore;
import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventShouldUpdateCounters;
import ua.pp.formatbce.smsfilter.model.db.BlockedInfo;
import ua.pp.formatbce.smsfilter.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18, 19, 20, 22 and 23: statistics, donations, about, contact actions and several SIMs. */
public class ScreensTest extends Host {

	/**
	 * Saves one record per day going back from now, record i dated i × 86400000 ms, one day,
	 * earlier, so 50 records span 50 days and give the chart points to draw.
	 */
	private void blocked(int count) {
		for (int i = 0; i < count; i++) {
			BlockedInfo info = new BlockedInfo();
			info.date = System.currentTimeMillis() - i * 86400000L;
			info.save();
		}
	}

	private static String dialogTitle() {
		return ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString();
	}

	@Test
	public void statisticsOpenFromFiftyBlockedAndChartThem() throws Exception {
		// 49 records leave the statistics item disabled; the 50th enables it only after
		// EventShouldUpdateCounters makes the activity recount.
		blocked(49);
		MainActivity activity = launch();
		assertFalse(ListsTest.drawerItem(activity, R.id.menu_statistics).isEnabled());
		blocked(1);
		EventBus.getDefault().post(new EventShouldUpdateCounters());
		settle();
		dismissDialogs();
		assertTrue(ListsTest.drawerItem(activity, R.id.menu_statistics).isEnabled());
		ListsTest.navigate(activity, R.id.menu_statistics);
		// The summary line reports all 50 records and the chart's first line has points.
		assertEquals(app.getString(R.string.statistics_overall, 50), ((TextView) activity.findViewById(R.id.tv_statistics)).getText().toString());
		LineChartView chart = activity.findViewById(R.id.chart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertFalse(chart.getLineChartData().getLines().get(0).getValues().isEmpty());
	}

	@Test
	public void donationPromptAndScreenAnswerUnpaid() throws Exception {
		blocked(50);
		// Started with a plain ACTION_MAIN intent so the activity runs its start-up dialogs, which
		// here open the donation prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("prefs_version", 37).apply();
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(app.getString(R.string.donate), dialogTitle());
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(current(activity) instanceof MyDonationsFragment);
		// Accepting the prompt opens the donations screen and stores Long.MAX_VALUE as the last
		// prompt time.
		assertEquals(Long.MAX_VALUE, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_donation_dialog_time", 0));
		ListView catalog = (ListView) current(activity).getView();
		assertEquals(3, catalog.getCount());
		catalog.performItemClick(null, 0, 0);
		// The catalog lists three items; choosing the first shows the donations library's UNPAID
		// toast.
		assertEquals(org.sufficientlysecure.donations.DonationsFragment.UNPAID, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whatsNewOnFirstStartAndAboutFromTheDrawer() throws Exception {
		// With no stored preferences the first start shows the what's-new dialog; after it is
		// accepted, pausing and resuming does not bring it back.
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(app.getString(R.string.whats_new_header, "0.7.4"), dialogTitle());
		tap(DialogInterface.BUTTON_POSITIVE);
		launched.pause().resume();
		assertFalse(latestDialog().isShowing());

		activity.onNavigationItemSelected(ListsTest.drawerItem(activity, R.id.menu_info));
		assertEquals(app.getString(R.string.info), dialogTitle());
		// Joins all texts found in the about dialog's window so the test can search them.
		String about = texts(latestDialog().getWindow().getDecorView(), new java.util.ArrayList<>()).toString();
		assertTrue(about, about.contains("SMS Filter 0.7.4"));
	}

	@Test
	public void unknownSenderIsAddedToContactsAndKnownOnesCalledOrOpened() throws Exception {
		MainActivity activity = launch();
		((android.view.ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
		settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
		ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_INSERT, editor.intent.getAction());
		assertEquals(STRANGER, editor.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// The contact is stored before RESULT_OK is delivered, so on returning to the list the row
		// shows the new contact name.
		ContactsStore.addContact(app.getContentResolver(), "Post Office", STRANGER);
		shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
		settle();
		activity.onBackPressed();
		settle();
		assertTrue(rows(activity).get(1), rows(activity).get(1).startsWith("Post Office | "));

		ThreadTest.openFirstThread(activity);
		// Calling opens the dialler with ACTION_DIAL and the Uri-encoded number rather than
		// placing the call.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + android.net.Uri.encode(ANNA), dial.getDataString());
		((ListView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.contact_image).performClick();
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		assertTrue(card.getDataString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString() + "/"));
	}

	/**
	 * Each SIM is named "SIM " plus its id; a small bitmap is set through the private icon field
	 * so the SIM icon views have an image to draw.
	 */
	private SubscriptionInfo sim(int id, int slot) throws Exception {
		SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
				.setId(id).setSimSlotIndex(slot).setCarrierName("SIM " + id).setIconTint(0xFF3F51B5).buildSubscriptionInfo();
		Field icon = SubscriptionInfo.class.getDeclaredField("mIconBitmap");
		icon.setAccessible(true);
		icon.set(sim, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		return sim;
	}

	@Test
	public void severalSimsPickTheThreadsSimOrAskOnEverySend() throws Exception {
		SubscriptionManager sims = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		// Two active SIMs, and every inbox message from ANNA is marked as received on subscription
		// 2, so that thread's SIM is SIM 2.
		shadowOf(sims).setActiveSubscriptionInfos(sim(2, 1), sim(1, 0));
		ContentValues viaSecond = new ContentValues();
		viaSecond.put(Telephony.Sms.SUBSCRIPTION_ID, 2);
		app.getContentResolver().update(Telephony.Sms.Inbox.CONTENT_URI, viaSecond, "address = ?", new String[]{ANNA});

		MainActivity activity = ThreadTest.openFirstThread(launch());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sim_slot).getVisibility());
		assertEquals(View.VISIBLE, ((ListView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.sim_icon).getVisibility());
		ThreadTest.send(activity, "Via the thread's SIM");
		// The doubled quote escapes the apostrophe inside the SQL string literal.
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Via the thread''s SIM' AND sub_id = 2"));

		// Choosing "SIM 1" from the slot picker makes the next send go through subscription 1.
		activity.findViewById(R.id.sim_slot).performClick();
		choose("SIM 1");
		ThreadTest.send(activity, "Via the first SIM");
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Via the first SIM' AND sub_id = 1"));

		// With choose_sim on, the slot selector is hidden and every send asks for a SIM; answering
		// "SIM 2" sends through subscription 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("choose_sim", true).apply();
		activity.onBackPressed();
		settle();
		ThreadTest.openFirstThread(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.sim_slot).getVisibility());
		ThreadTest.send(activity, "Asked every time");
		choose("SIM 2");
		settle();
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Asked every time' AND sub_id = 2"));
	}
}
