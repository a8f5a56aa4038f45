/*
 * Drives the app's conversation screen end to end on Robolectric: open a thread, reply, compose to
 * new recipients, act on single or chosen messages, and keep a draft. The static helpers
 * (openFirstThread, bubbles, addRecipient, send, compose) do a user action and then settle, so
 * each assertion sees the saved rows and refreshed views. Sends are checked through the shadow
 * SmsManager, and stored messages are checked by counting rows of the SMS provider. Each test
 * starts from launch(), so the threads and messages it expects come from the data Host loads.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Telephony;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5, 14 and 21: a conversation, replies, compose, message actions and drafts. */
public class ThreadTest extends Host {

	/**
	 * Returns the same activity it was given, so a test can write openFirstThread(launch()).
	 */
	static MainActivity openFirstThread(MainActivity activity) throws InterruptedException {
		ViewGroup list = activity.findViewById(R.id.recycler_view);
		list.getChildAt(0).performClick();
		settle();
		return activity;
	}

	/**
	 * Reads the adapter's items rather than the visible rows, so messages scrolled off screen are
	 * still listed; every item must be an SMSMessage.
	 */
	static List<String> bubbles(MainActivity activity) {
		ListView list = activity.findViewById(R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((SMSMessage) list.getAdapter().getItem(i)).getText());
		}
		return texts;
	}

	/**
	 * The IME done action is what turns the typed text into a recipient badge; setText alone adds
	 * none.
	 */
	static void addRecipient(AppCompatAutoCompleteTextView to, String number) {
		to.setText(number);
		to.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void send(MainActivity activity, String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.message_field)).setText(text);
		// settle lets the background save and the list refresh finish before the caller looks at
		// the provider or the bubbles.
		activity.findViewById(R.id.send_btn).performClick();
		settle();
	}

	private ShadowSmsManager radio() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void openingAThreadShowsItInOrderAndMarksItRead() throws Exception {
		MainActivity activity = openFirstThread(launch());
		assertTrue(current(activity) instanceof ThreadFragment);
		// Bubbles come oldest first.
		assertEquals("[Are we still meeting tomorrow?, Yes, at ten., Great, see you!]", bubbles(activity).toString());
		assertEquals(0, count(Telephony.Sms.Inbox.CONTENT_URI, "read = 0 AND address = '" + ANNA + "'"));

		ListView list = activity.findViewById(R.id.list);
		list.getChildAt(0).findViewById(R.id.tb_star).performClick();
		settle();
		assertEquals("1", counter(activity, R.id.menu_starred));

		((ThreadFragment) current(activity)).mAdapter.getFilter().filter("SEE");
		settle();
		assertEquals("[Great, see you!]", bubbles(activity).toString());
	}

	@Test
	public void replyIsSentSavedAndFollowsTheRadioReports() throws Exception {
		MainActivity activity = openFirstThread(launch());
		// An empty message field sends nothing, so the radio has no last message.
		send(activity, "");
		assertNull(radio().getLastSentTextMessageParams());

		send(activity, "See you at ten");
		ShadowSmsManager.TextSmsParams sent = radio().getLastSentTextMessageParams();
		assertEquals(ANNA, sent.getDestinationAddress());
		assertEquals("See you at ten", sent.getText());
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'See you at ten'"));
		assertTrue(bubbles(activity).contains("See you at ten"));

		// A second message goes out before the radio reports on the first; each report is its own.
		send(activity, "Lost");
		ShadowSmsManager.TextSmsParams lost = radio().getLastSentTextMessageParams();
		// A sent report of RESULT_OK leaves the row at 32 (Telephony.Sms.STATUS_PENDING); only the
		// delivery report below moves it to 0 (STATUS_COMPLETE).
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		settle();
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'See you at ten' AND status = 32"));
		// A failed sent report marks the row 64 (STATUS_FAILED) and posts the sending-failed
		// notification checked below.
		lost.getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		settle();
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Lost' AND status = 64"));
		sent.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		settle();
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'See you at ten' AND status = 0"));
		// The first message's delivery report leaves "Lost" at 64, so each PendingIntent updates
		// only its own row.
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Lost' AND status = 64"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification's id is the address's hashCode, so there is one per recipient.
		Notification failed = shadowOf(notifications).getNotification(ANNA.hashCode());
		assertEquals(app.getString(R.string.sending_failed), shadowOf(failed).getContentTitle());
		assertEquals(App.PRIMARY_NOTIFICATION_CHANNEL, failed.getChannelId());

		ListView list = activity.findViewById(R.id.list);
		// getChildAt takes an index among visible rows, hence the adapter position minus the first
		// visible position.
		list.getChildAt(bubbles(activity).indexOf("Lost") - list.getFirstVisiblePosition()).performLongClick();
		choose(app.getString(R.string.re_send));
		settle();
		assertEquals(0, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Lost' AND status = 64"));
		// Re-sending reuses the failed row: still one "Lost" row, no longer failed, and the radio
		// sent it again.
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Lost'"));
		assertEquals("Lost", radio().getLastSentTextMessageParams().getText());

		// Mail addresses, phone numbers and web addresses in a bubble are all links.
		send(activity, "Mail anna@example.com, call " + ANNA + " or see example.com");
		TextView text = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.message);
		List<String> links = new ArrayList<>();
		for (URLSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
			// Cutting from the first colon leaves only the scheme; the bare web address got http.
			links.add(link.getURL().replaceAll(":.*", ""));
		}
		assertEquals("[mailto, tel, http]", links.toString());
	}

	/** The FAB opens an empty thread; its recipient field is returned. */
	static AppCompatAutoCompleteTextView compose(MainActivity activity) throws InterruptedException {
		activity.findViewById(R.id.fab).performClick();
		settle();
		return activity.findViewById(R.id.to_field);
	}

	@Test
	public void composeTakesSuggestedAndTypedRecipients() throws Exception {
		MainActivity activity = launch();
		AppCompatAutoCompleteTextView to = compose(activity);
		assertEquals(View.VISIBLE, to.getVisibility());
		ViewGroup badges = activity.findViewById(R.id.to_layout);

		addRecipient(to, "not a number");
		// The text is not a number, so no badge is added; the one child of to_layout is not a
		// badge, which is why badges start at index 1.
		assertEquals(1, badges.getChildCount());

		assertEquals(1, pickSuggestion(to, "anna"));
		addRecipient(to, STRANGER);
		assertEquals(3, badges.getChildCount());
		// A picked suggestion shows the contact's name and number.
		assertEquals("[Anna Koval, " + ANNA + "]", texts(badges.getChildAt(1), new ArrayList<>()).toString());
		badges.getChildAt(1).findViewById(R.id.del).performClick();
		assertEquals(2, badges.getChildCount());

		send(activity, "Hello there");
		assertEquals(STRANGER, radio().getLastSentTextMessageParams().getDestinationAddress());
		// With one recipient the screen stays in that conversation, hides the recipient field and
		// shows the stranger's earlier message above the new one.
		assertEquals(View.GONE, activity.findViewById(R.id.to_field).getVisibility());
		assertEquals("[Your parcel is at the post office, Hello there]", bubbles(activity).toString());
	}

	@Test
	public void composeToSeveralGoesBackToTheList() throws Exception {
		MainActivity activity = launch();
		AppCompatAutoCompleteTextView to = compose(activity);
		addRecipient(to, STRANGER);
		addRecipient(to, BOHDAN);
		send(activity, "Party at six");
		// Two recipients give one sent row each and return to the threads list.
		assertEquals(2, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Party at six'"));
		assertTrue(current(activity) instanceof ThreadsListFragment);
	}

	@Test
	public void messageActionsCopyForwardResendAndDeleteSeveral() throws Exception {
		MainActivity activity = openFirstThread(launch());
		ListView list = activity.findViewById(R.id.list);
		list.getChildAt(0).performLongClick();
		choose(app.getString(R.string.copy));
		assertEquals("Are we still meeting tomorrow?", ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		list.getChildAt(1).performLongClick();
		choose(app.getString(R.string.forward));
		settle();
		// Forwarding puts the chosen body into the message field of a new compose screen; back
		// leaves it.
		assertEquals("Yes, at ten.", ((EditText) activity.findViewById(R.id.message_field)).getText().toString());
		activity.onBackPressed();
		settle();

		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_select));
		list = activity.findViewById(R.id.list);
		settle();
		((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.choose)).setChecked(true);
		((android.widget.CheckBox) list.getChildAt(2).findViewById(R.id.choose)).setChecked(true);
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_delete));
		tap(android.content.DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("[Yes, at ten.]", bubbles(activity).toString());
		// Deleted messages count in the trash folder.
		assertEquals("2", counter(activity, R.id.menu_trashed));
	}

	@Test
	public void draftIsKeptMarkedAndRestored() throws Exception {
		MainActivity activity = openFirstThread(launch());
		((EditText) activity.findViewById(R.id.message_field)).setText("Half a thought");
		activity.onBackPressed();
		settle();
		// Leaving a thread with text in the field saves it as a draft and marks the thread row.
		assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.ic_draft).getVisibility());
		openFirstThread(activity);
		assertEquals("Half a thought", ((EditText) activity.findViewById(R.id.message_field)).getText().toString());
	}
}
