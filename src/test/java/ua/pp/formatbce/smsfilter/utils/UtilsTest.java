/*
 * Checks the helpers the screens share: folder filtering of messages, the menu badge texts built
 * from counters, relative dates with number-dependent unit words, saving SMS to the provider, and
 * drafts kept per contact. saveSMS reports through a callback, so the save helper waits with
 * settle and hands back what the callback got.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.provider.Telephony;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventCountersUpdated;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DraftInfo;
import ua.pp.formatbce.smsfilter.model.db.SimInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The helpers the jobs rest on: folders, badges, dates, saving SMS and drafts. */
public class UtilsTest extends Host {

	@Test
	public void foldersKeepTheirMessages() {
		SMSMessage plain = new SMSMessage.In("1", "plain", new Date(), true, -1);
		SMSMessage starred = new SMSMessage.In("2", "starred", new Date(), true, -1);
		starred.setStarred(true);
		SMSMessage trashed = new SMSMessage.In("3", "trashed", new Date(), true, -1);
		trashed.setTrashed(true);
		trashed.setStarred(true);
		List<SMSMessage> all = Arrays.asList(plain, starred, trashed);
		// The second argument picks a folder: 1 keeps what is not trashed, -2 only trashed, -1
		// starred including trashed, 0 everything, 2 nothing here, and a null list gives an empty
		// one.
		assertEquals(Arrays.asList(plain, starred), Utils.filter(all, 1));
		assertEquals(Arrays.asList(trashed), Utils.filter(all, -2));
		assertEquals(Arrays.asList(starred, trashed), Utils.filter(all, -1));
		assertEquals(new ArrayList<>(), Utils.filter(all, 2));
		assertEquals(all, Utils.filter(all, 0));
		assertEquals(new ArrayList<>(), Utils.filter(null, 1));
	}

	@Test
	public void badgesShowTotalsUnreadAndHideZero() {
		EventCountersUpdated counters = new EventCountersUpdated(12, 4, 3, 0, 0, 2, 3, 2);
		// A total with unread shows as "12 (4)"; a zero count gives no badge, even when its unread
		// count is 5.
		assertEquals("12 (4)", counters.getBadgeForMainMessages());
		assertEquals("3", counters.getBadgeForBlockedMessages());
		assertNull(counters.getBadgeForStarredMessages());
		assertEquals("2", counters.getBadgeForTrashedMessages());
		// The rules badge joins two counts with a slash and shows "0/2" unless both are zero.
		assertEquals("3/2", counters.getBadgeForRules());
		EventCountersUpdated none = new EventCountersUpdated(0, 5, 0, 0, 0, 0, 0, 2);
		assertNull(none.getBadgeForMainMessages());
		assertEquals("0/2", none.getBadgeForRules());
		assertNull(new EventCountersUpdated(0, 0, 0, 0, 0, 0, 0, 0).getBadgeForRules());
	}

	/**
	 * Moves the clock back by amount of field; a negative amount gives a time in the future.
	 */
	private String ago(int field, int amount) {
		Calendar date = Calendar.getInstance();
		date.add(field, -amount);
		return Utils.getHumanReadableDate(app, date.getTimeInMillis());
	}

	@Test
	public void datesReadAsTheLargestUnitAgo() {
		assertEquals(app.getString(R.string.just_now), ago(Calendar.SECOND, 0));
		assertEquals(app.getString(R.string.over_year_ago), ago(Calendar.YEAR, 2));
		// A time five minutes ahead has no text at all.
		assertNull(ago(Calendar.MINUTE, -5));
		// The start of this hour, so that no larger unit is crossed.
		Calendar hour = Calendar.getInstance();
		int minutes = hour.get(Calendar.MINUTE);
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		// For example, at 14:37 the start of the hour reads as 37 with the minute word for 37,
		// then " ago".
		assertEquals(minutes == 0 ? app.getString(R.string.just_now)
						: minutes + " " + app.getString(Utils.NumericalWords.MINUTE.getProperResource(minutes)) + " ago",
				Utils.getHumanReadableDate(app, hour.getTimeInMillis()));
	}

	@Test
	public void unitWordsTakeTheFormForTheirNumber() {
		Utils.NumericalWords day = Utils.NumericalWords.DAY;
		assertEquals(R.string.day_1, day.getProperResource(1));
		assertEquals(R.string.day_234, day.getProperResource(3));
		assertEquals(R.string.day_56789, day.getProperResource(5));
		// 12 takes the form for 5 to 9 though it ends in 2, while 21 and 22 follow their last
		// digit.
		assertEquals(R.string.day_56789, day.getProperResource(12));
		assertEquals(R.string.day_1, day.getProperResource(21));
		assertEquals(R.string.day_234, day.getProperResource(22));
		assertEquals(R.string.day_56789, day.getProperResource(30));
	}

	private SMSMessage save(boolean add, SMSMessage message) throws InterruptedException {
		// The array carries the callback's result out of the lambda; it starts as the message, so
		// a callback that never runs returns the input unchanged.
		SMSMessage[] saved = new SMSMessage[]{message};
		DBUtils.saveSMS(add, app.getContentResolver(), message, result -> saved[0] = result);
		settle();
		return saved[0];
	}

	@Test
	public void saveUpdatesByIdInsertsOrLooksUpByBodyAndNumber() throws Exception {
		SMSMessage added = save(true, new SMSMessage.In(STRANGER, "New one", new Date(), false, 2));
		assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "body = 'New one' AND sub_id = 2"));
		// Adding records the SIM subscription for the new message's id.
		assertEquals(2, SimInfo.findFor(added.getId()).get(0).getSubscriptionId());

		added.setRead(true);
		save(false, added);
		assertEquals(1, count(Telephony.Sms.Inbox.CONTENT_URI, "body = 'New one' AND read = 1"));
		// Without add, an id the provider lacks saves nothing and the callback gets null.
		assertNull(save(false, new SMSMessage.In("999", STRANGER, "Gone", new Date(), true, -1)));

		// No id: the row is found by body and by the number in another format, gets the stored id
		// "3", and its read flag is written.
		SMSMessage found = save(false, new SMSMessage.In("+38 (050) 111-22-33", "Great, see you!", new Date(), true, -1));
		assertEquals(0, count(Telephony.Sms.Inbox.CONTENT_URI, "read = 0 AND address = '" + ANNA + "'"));
		assertEquals("3", found.getId());
		save(false, new SMSMessage.Out(BOHDAN, "Not stored yet", new Date(1000), 32, -1));
		// An outgoing message that is not stored yet is inserted with its own status and date.
		assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'Not stored yet' AND status = 32 AND date = 1000"));
	}

	@Test
	public void draftsAreFoundAgainForTheirContact() {
		Contact.SingleNum anna = new Contact.SingleNum("1", "Anna Koval", ANNA);
		anna.setDraft("See you");
		// The draft is found again through a new, equal contact object, so lookup goes by the
		// contact's fields, not by the instance.
		assertEquals("See you", DraftInfo.findFor(new Contact.SingleNum("1", "Anna Koval", ANNA)).draft);
		assertEquals("See you", new Contact.SingleNum("1", "Anna Koval", ANNA).getDraft());
	}
}
