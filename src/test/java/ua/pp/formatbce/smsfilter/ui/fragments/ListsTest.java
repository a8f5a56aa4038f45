/*
 * Drives MainActivity through its drawer, the threads list adapter and option menu items, then
 * checks the visible rows, the drawer counters and what the SMS provider still stores. Each test
 * starts from launch() and calls settle() between an action and the assertions that depend on it.
 * A swipe through the adapter's delete hides the row at once, but its effect on the counters and
 * the provider only shows after undoTimeOut, so most deletion checks call that first. The static
 * helpers drawerItem, navigate, adapter and undoTimeOut are reused by the other screen tests in
 * this package.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 12, 13 and 24: the conversation lists, their actions, search and the drawer. */
public class ListsTest extends Host {

	/**
	 * Reads the item from the NavigationView's own menu, so callers see the drawer's real state,
	 * such as whether the item is enabled.
	 */
	static MenuItem drawerItem(MainActivity activity, int item) {
		return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item);
	}

	/**
	 * Hands the item straight to the activity's selection handler instead of tapping the drawer,
	 * then settles so callers can inspect the new fragment.
	 */
	static void navigate(MainActivity activity, int item) throws InterruptedException {
		activity.onNavigationItemSelected(drawerItem(activity, item));
		settle();
	}

	/**
	 * The cast throws ClassCastException unless a conversation list is the current fragment, so
	 * call this only after launching or navigating to one of the thread lists.
	 */
	static ThreadsListFragment.ThreadsAdapter adapter(MainActivity activity) {
		return ((ThreadsListFragment) current(activity)).mAdapter;
	}

	/** The undo snackbar closes after five seconds and the swipe takes effect. */
	static void undoTimeOut() throws InterruptedException {
		// Advances the main looper's virtual clock and runs whatever became due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		settle();
	}

	/**
	 * Counts every SMS row in every folder, so trashed messages still count until they are removed
	 * for good.
	 */
	private int storedMessages() {
		return count(Telephony.Sms.CONTENT_URI, null);
	}

	@Test
	public void inboxShowsOneRowPerContactWithCounters() throws Exception {
		MainActivity activity = launch();
		List<String> rows = rows(activity);
		// Three conversation rows for the seeded data; row 0 holds the most recent thread.
		assertEquals(3, rows.size());
		// Name, the date (as the hours fall, "20 minutes ago" or "1 hour ago"), number and text.
		assertTrue(rows.get(0), rows.get(0).matches("Anna Koval \\| .+ ago \\| \\" + ANNA + " \\| Great, see you!"));
		assertTrue(rows.get(1), rows.get(1).matches("\\" + STRANGER + " \\| .+ ago \\| Your parcel is at the post office"));
		assertTrue(rows.get(2), rows.get(2).startsWith("Bohdan Shevchenko | "));
		// The bracketed figure is the part that markAllAsReadClearsTheUnreadCount removes once no
		// inbox message is unread; empty lists such as blocked and trashed show no counter at all.
		assertEquals("5 (2)", counter(activity, R.id.menu_main));
		assertEquals("1", counter(activity, R.id.menu_rules));
		assertNull(counter(activity, R.id.menu_blocked));
		assertNull(counter(activity, R.id.menu_trashed));
		assertTrue(activity.findViewById(R.id.fab).isShown());
	}

	@Test
	public void swipeTrashesAfterTheUndoTimeAndTrashDeletesForGood() throws Exception {
		MainActivity activity = launch();
		// Row 0 leaves the list at once, but trash and inbox counters only change after the undo
		// time: 3 messages go to the trash and the inbox drops from 5 to 2.
		adapter(activity).delete(0, false);
		settle();
		assertEquals(2, rows(activity).size());
		undoTimeOut();
		assertEquals("3", counter(activity, R.id.menu_trashed));
		assertEquals("2 (1)", counter(activity, R.id.menu_main));

		navigate(activity, R.id.menu_trashed);
		assertEquals(1, rows(activity).size());
		assertTrue(rows(activity).get(0).startsWith("Anna Koval"));
		// Deleting inside the trash removes the thread's three messages from the provider, so 5
		// stored messages become 2.
		adapter(activity).delete(0, false);
		undoTimeOut();
		assertEquals(2, storedMessages());
		assertNull(counter(activity, R.id.menu_trashed));
	}

	@Test
	public void undoKeepsTheThread() throws Exception {
		MainActivity activity = launch();
		adapter(activity).delete(0, false);
		settle();
		activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
		// Idling six seconds, past the five-second window, proves the undone swipe does not fire
		// later.
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		settle();
		assertEquals(3, rows(activity).size());
		assertNull(counter(activity, R.id.menu_trashed));
	}

	@Test
	public void starredAreUnstarredAndTrashedRestored() throws Exception {
		MainActivity activity = ThreadTest.openFirstThread(launch());
		ListView messages = activity.findViewById(R.id.list);
		// Stars message 0 of the first thread, then trashes message 1 through its long-click menu
		// and the confirmation dialog.
		messages.getChildAt(0).findViewById(R.id.tb_star).performClick();
		messages.getChildAt(1).performLongClick();
		choose(app.getString(R.string.to_trash));
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("1", counter(activity, R.id.menu_trashed));

		navigate(activity, R.id.menu_starred);
		assertTrue(rows(activity).get(0).startsWith("Anna Koval | "));
		// A swipe in the starred list only clears the star: the untrash at the end empties the
		// trash, so this swipe put nothing in it.
		adapter(activity).delete(0, false);
		undoTimeOut();
		assertNull(counter(activity, R.id.menu_starred));

		navigate(activity, R.id.menu_trashed);
		ThreadTest.openFirstThread(activity);
		((ListView) activity.findViewById(R.id.list)).getChildAt(0).performLongClick();
		choose(app.getString(R.string.untrash));
		settle();
		assertNull(counter(activity, R.id.menu_trashed));
		// The trashed message is back, so the inbox again holds all 5 messages.
		assertEquals("5 (1)", counter(activity, R.id.menu_main));
	}

	@Test
	public void noTrashDeletesAndCleanTrashEmptiesTheTrash() throws Exception {
		// Set before launch so the first delete skips the trash; turned off again before the
		// second delete.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("no_trash", true).apply();
		MainActivity activity = launch();
		// Row 2 is the last row; its single message leaves the provider directly, 5 to 4.
		adapter(activity).delete(2, true);
		undoTimeOut();
		assertEquals(4, storedMessages());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("no_trash", false).apply();

		adapter(activity).delete(0, false);
		undoTimeOut();
		navigate(activity, R.id.menu_trashed);
		// Cleaning the trash after confirmation removes the three trashed messages, leaving 1 of
		// the 4.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clean_trash));
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(1, storedMessages());
	}

	@Test
	public void markAllAsReadClearsTheUnreadCount() throws Exception {
		MainActivity activity = launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_as_read));
		settle();
		// The total stays 5 while the bracket goes, and the provider has no unread inbox rows
		// left.
		assertEquals("5", counter(activity, R.id.menu_main));
		assertEquals(0, count(Telephony.Sms.Inbox.CONTENT_URI, "read = 0"));
	}

	@Test
	public void searchFiltersByNameOrText() throws Exception {
		MainActivity activity = launch();
		// Matching ignores case: "PARCEL" finds the stranger's text and "anna" the contact's name;
		// an empty query brings back all three rows.
		adapter(activity).filter("PARCEL");
		settle();
		assertEquals(1, rows(activity).size());
		adapter(activity).filter("anna");
		settle();
		assertTrue(rows(activity).get(0).startsWith("Anna Koval"));
		adapter(activity).filter("");
		settle();
		assertEquals(3, rows(activity).size());

		// A swipe while searching takes the row that was swiped.
		adapter(activity).filter("bohdan");
		settle();
		// Position 0 here is the one matching row, not row 0 of the full list, which is why the
		// first row is unchanged once the filter is cleared.
		adapter(activity).delete(0, false);
		undoTimeOut();
		adapter(activity).filter("");
		settle();
		assertEquals(2, rows(activity).size());
		assertTrue(rows(activity).get(0).startsWith("Anna Koval"));
	}

	@Test
	public void drawerOpensScreensAndBackReturnsThenLeaves() throws Exception {
		MainActivity activity = launch();
		navigate(activity, R.id.menu_rules);
		assertTrue(current(activity) instanceof RulesFragment);
		navigate(activity, R.id.menu_settings);
		assertTrue(current(activity) instanceof PrefsFragment);
		// Back from settings returns to the threads list, not to the rules screen opened before
		// it.
		activity.onBackPressed();
		settle();
		assertTrue(current(activity) instanceof ThreadsListFragment);
		// On the list, the first back leaves the activity running and only the second finishes it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
