/*
 * Drives incoming SMS end to end. receive builds a real PDU and broadcasts it as SMS_DELIVER,
 * checks that MessageIntentService was scheduled, runs that service's work by hand and returns the
 * notification posted for the sender. After each step the tests read the SMS store, the drawer
 * counters, the list rows and the notification's actions, and they fire the saved intents behind
 * those actions. Each test starts from Host's filled phone, so the counts include its stored
 * messages.
 */
package ua.pp.formatbce.smsfilter.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.model.db.BlockedInfo;
import ua.pp.formatbce.smsfilter.model.db.DBRule;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.ThreadFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: receiving, the notification's actions, and other apps' intents. */
public class ReceiveTest extends Host {

	/** An SMS-DELIVER PDU from an international number, its text in the GSM 7-bit alphabet. */
	static byte[] pdu(String from, String text) throws Exception {
		// Writes fixed header bytes, the address length as the count of digits rather than bytes,
		// the digits as semi-octets, more fixed bytes and then the packed text.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(0x91);
		// Each byte holds two digits, the second in the high nibble, and an odd count is padded
		// with F. For ANNA the digits 380501112233 give 0x83, 0x50, 0x10, 0x11, 0x22, 0x33.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00});
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
		return pdu.toByteArray();
	}

	/** Delivers the SMS as the radio does, then hands the enqueued work to the service as JobScheduler does. */
	Notification receive(String from, String text) throws Exception {
		Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
				.putExtra("pdus", new Object[]{pdu(from, text)})
				.putExtra("format", "3gpp");
		// The broadcast reaches SMSReceiver, which only enqueues work; nothing is saved until the
		// service runs below.
		app.sendBroadcast(deliver);
		settle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// get(0) throws when no job was scheduled, so this also checks that the receiver enqueued
		// the work.
		assertEquals(MessageIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
		// Robolectric does not run scheduled jobs, so the service is built and handed the same
		// intent the broadcast carried.
		Robolectric.buildService(MessageIntentService.class).create().get().onHandleWork(deliver);
		settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the sender string's hashCode. null comes back when
		// none was posted, as for a blocked message while the notify_blocked setting is off.
		return shadowOf(notifications).getNotification(from.hashCode());
	}

	static List<String> actions(Notification notification) {
		List<String> titles = new ArrayList<>();
		// The titles are read through WearableExtender, so this sees the actions of the wearable
		// extension, in their order.
		for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(notification).getActions()) {
			titles.add(action.getTitle().toString());
		}
		return titles;
	}

	static PendingIntent action(Notification notification, String title) {
		for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(notification).getActions()) {
			if (action.getTitle().toString().equals(title)) {
				return action.getActionIntent();
			}
		}
		// The missing title becomes the failure message.
		throw new AssertionError(title);
	}

	@Test
	public void deliveredSmsIsSavedCheckedNotifiedAndListed() throws Exception {
		MainActivity activity = launch();
		// launch comes first so the list and the drawer are live when the message arrives.
		Notification notification = receive(ANNA, "Running late, sorry");
		assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "body = 'Running late, sorry' AND read = 0"));
		assertEquals("Anna Koval", shadowOf(notification).getContentTitle());
		assertEquals("Running late, sorry", shadowOf(notification).getContentText());
		assertEquals("[Reply, Block number, Block contact]", actions(notification).toString());
		assertTrue(rows(activity).get(0).startsWith("Anna Koval | "));
		assertTrue(rows(activity).get(0).endsWith("Running late, sorry"));
		// The bracketed figure of the counter matches the key_unread preference read below.
		assertEquals("6 (3)", counter(activity, R.id.menu_main));
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_unread", 0));
	}

	@Test
	public void blockedSmsIsCountedAndNotifiedOnlyWithTheSetting() throws Exception {
		MainActivity activity = launch();
		// The block intent adds a deny rule for the stranger; the first activity stays launched
		// and keeps showing the drawer.
		start(new Intent(MainActivity.ACTION_BLOCK_NUMBER).putExtra(MainActivity.PARAM_CONTACT, STRANGER));
		// Blocked with notify_blocked off: no notification is posted, but the message is recorded
		// as blocked.
		assertNull(receive(STRANGER, "Win a prize now"));
		assertEquals(1, BlockedInfo.count(BlockedInfo.class));
		// PHONE already holds one message from the stranger and the new rule covers it too, so the
		// blocked entry shows two.
		assertEquals("2 (2)", counter(activity, R.id.menu_blocked));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_blocked", true).apply();
		Notification notification = receive(STRANGER, "Win another prize");
		// With the setting on, the blocked message is notified, but only Reply is offered, and it
		// is still recorded as blocked.
		assertEquals("[Reply]", actions(notification).toString());
		assertEquals(2, BlockedInfo.count(BlockedInfo.class));
	}

	@Test
	public void notificationReplyAndBlockActionsAndDismiss() throws Exception {
		launch();
		// Set before the messages arrive so that dismissing the notification marks its message
		// read at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("read_on_dismiss", true).apply();
		Notification notification = receive(BOHDAN, "Call me back");
		// The second sender gets its own notification id, so the first notification and its
		// actions stay in place.
		receive(ANNA, "Running late, sorry");

		// The user types the reply in the older of the two notifications.
		Bundle typed = new Bundle();
		typed.putCharSequence("extra_reply", "Calling in five");
		// Copies the intent behind the Reply action and adds the typed text as RemoteInput
		// results, as the system does for an inline reply.
		Intent replyWithText = new Intent(shadowOf(action(notification, "Reply")).getSavedIntent());
		RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_reply").build()}, replyWithText, typed);
		// The activity sends the reply and finishes without staying on screen.
		assertTrue(start(replyWithText).isFinishing());
		assertEquals("Calling in five", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(BOHDAN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The same intent from another app is not sent; it only fills in the thread.
		Intent forged = new Intent(MainActivity.ACTION_OPEN_MESSAGE).putExtra(MainActivity.PARAM_CONTACT, STRANGER);
		RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_reply").build()}, forged, typed);
		MainActivity thread = start(forged);
		assertEquals(BOHDAN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Calling in five", ((EditText) thread.findViewById(R.id.message_field)).getText().toString());

		start(shadowOf(action(notification, "Block contact")).getSavedIntent());
		start(shadowOf(action(notification, "Block number")).getSavedIntent());
		// Block contact and Block number each add one rule, one named by Bohdan's number and one
		// by his contact name.
		assertEquals(2, DBRule.count(DBRule.class, "mode = 2 AND name IN (?, ?)", new String[]{BOHDAN, "Bohdan Shevchenko"}));

		// The deleteIntent goes straight to the receiver, which starts the service. Robolectric
		// records that start without running it, so the service is built and run here.
		Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
		new NotificationDismissReceiver().onReceive(app, dismissed);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotificationDismissIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NotificationDismissIntentService.class).create().get().onHandleIntent(service);
		settle();
		// Zero unread remain only because read_on_dismiss was set above.
		assertEquals(0, count(Telephony.Sms.Inbox.CONTENT_URI, "body = 'Call me back' AND read = 0"));
	}

	@Test
	public void otherAppsOpenAThreadWithTextAndSendQuickReplies() throws Exception {
		// Started without launch, so any start dialogs stay open. The smsto number picks the
		// thread and sms_body fills the message field.
		MainActivity activity = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ANNA)).putExtra("sms_body", "From the browser"));
		assertTrue(current(activity) instanceof ThreadFragment);
		assertEquals("From the browser", ((EditText) activity.findViewById(R.id.message_field)).getText().toString());

		// The dialer encodes the number's plus sign.
		Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + Uri.encode(BOHDAN))).putExtra(Intent.EXTRA_TEXT, "Busy, later");
		// The asserted destination has its plus sign back, so the service decodes the smsto part
		// before sending.
		Robolectric.buildService(HeadlessSmsSendService.class).create().get().onHandleIntent(respond);
		settle();
		assertEquals("Busy, later", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(BOHDAN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The quick reply is also written to the Sent box.
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Busy, later'"));

		Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
		// Exactly one declared receiver takes MMS WAP pushes, which Android requires of a default
		// SMS app.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(mms, 0).size());
		// Called only to show that it returns without throwing; nothing is asserted after it.
		new MMSReceiver().onReceive(app, mms);
	}
}
