/*
 * Exercises the rules list and the rule editor, creating rules either directly through
 * RulesManager or through the editor's fields and menu, then reading back the RulesManager list,
 * the DBRule table, the visible rows and the drawer counters. New rules are listed above the
 * built-in default rule, and a rule for a sender moves that sender's messages into the blocked
 * list. denyNumbers and edit prepare state, and save stands for pressing the editor's save item.
 * The editor refuses to save with no items and then with an empty name, each through a dialog
 * whose title the tests read.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.KeywordsValidator;
import ua.pp.formatbce.smsfilter.core.filters.NumbersValidator;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.model.db.DBRule;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditNumberRuleFragment;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditRuleFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 9, 10 and 11: the rules list, the rule editor, and blocking from a message or thread. */
public class RulesScreenTest extends Host {

	/**
	 * Reads the RulesManager singleton's list on every call, so it reflects the latest save; index
	 * 0 is the top row of the rules screen.
	 */
	private List<Rule> rules() {
		return RulesManager.getInstance(app).getRules();
	}

	private void denyNumbers(String name, String... numbers) throws InterruptedException {
		// Builds a deny rule filtered by number without the editor; the numbers go into a HashSet,
		// so a repeated argument yields one entry.
		RulesManager.getInstance(app).createOrUpdateRule(null, app, Rule.MODE_DENY, name, Rule.Filter.NUMBER,
				new NumbersValidator(new java.util.HashSet<>(Arrays.asList(numbers))), true, null);
		settle();
	}

	private static void type(MainActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Opens the editor for one filter type with navigateTo, skipping the type chooser that the FAB
	 * shows.
	 */
	private MainActivity edit(Rule.Filter filter) throws InterruptedException {
		MainActivity activity = launch();
		activity.navigateTo(EditRuleFragment.create(filter), true);
		settle();
		return activity;
	}

	private static void save(MainActivity activity) throws InterruptedException {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		settle();
	}

	@Test
	public void rulesListOrdersDeletesMergesAndShowsAPlaceholder() throws Exception {
		MainActivity activity = launch();
		denyNumbers("Spam one", STRANGER);
		denyNumbers("Spam two", "+380630000000");
		ListsTest.navigate(activity, R.id.menu_rules);
		// The rule created last is listed first and the default rule stays at the bottom.
		assertEquals("[Spam two | By number, Spam one | By number, Default rule | All known contacts]", rows(activity).toString());

		ViewGroup list = activity.findViewById(R.id.recycler_view);
		// "down" on the top row swaps it with the next; "up" on the third row then lifts the
		// default rule to index 1.
		list.getChildAt(0).findViewById(R.id.down).performClick();
		settle();
		assertEquals("[Spam one | By number, Spam two | By number, Default rule | All known contacts]", rows(activity).toString());
		list.getChildAt(2).findViewById(R.id.up).performClick();
		settle();
		assertEquals("Default rule | All known contacts", rows(activity).get(1));

		// A drag of the first row onto the second, as the list's touch helper reports it.
		RecyclerView rules = activity.findViewById(R.id.recycler_view);
		// The touch helper's callback is private, so it is read by reflection from the
		// RecyclerView's first item decoration, which this test takes to be the ItemTouchHelper.
		// Calling onMove directly moves row 0 onto row 1: "Spam one, Default, Spam two" becomes
		// "Default, Spam one, Spam two".
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		((ItemTouchHelper.Callback) callback.get(rules.getItemDecorationAt(0))).onMove(rules,
				rules.findViewHolderForAdapterPosition(0), rules.findViewHolderForAdapterPosition(1));
		settle();
		assertEquals("[Default rule | All known contacts, Spam one | By number, Spam two | By number]", rows(activity).toString());

		// Merging joins the two number rules into one, so 3 rules become 2 and the rule at index 1
		// carries both numbers.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_merge));
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(2, rules().size());
		assertEquals(2, ((NumbersValidator) rules().get(1).getValidator()).getItems().size());

		// Row 0 is deleted twice with confirmation, the default rule included, leaving no DBRule
		// rows and only the placeholder row.
		for (int i = 0; i < 2; i++) {
			((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.del).performClick();
			tap(DialogInterface.BUTTON_POSITIVE);
			settle();
		}
		assertEquals(0, DBRule.count(DBRule.class));
		assertEquals("[" + app.getString(R.string.no_rules) + "]", rows(activity).toString());
	}

	@Test
	public void numberRuleFromTheFabMovesTheThreadToBlocked() throws Exception {
		MainActivity activity = launch();
		ListsTest.navigate(activity, R.id.menu_rules);
		activity.findViewById(R.id.fab).performClick();
		choose(app.getString(R.string.by_num));
		settle();
		assertTrue(current(activity) instanceof EditNumberRuleFragment);

		// With no items and no name, the missing items are reported first; after one number is
		// added the empty name is reported.
		type(activity, R.id.et_name, "");
		save(activity);
		assertEquals(app.getString(R.string.no_params), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
		tap(DialogInterface.BUTTON_NEGATIVE);

		type(activity, R.id.key_word, STRANGER);
		activity.findViewById(R.id.add).performClick();
		save(activity);
		assertEquals(app.getString(R.string.name_empty), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
		tap(DialogInterface.BUTTON_NEGATIVE);

		type(activity, R.id.et_name, "Parcels");
		save(activity);
		// The new rule plus the default one; the stranger's single unread message moves from the
		// inbox ("5 (2)" becomes "4 (1)") to the blocked list.
		assertEquals(2, rules().size());
		assertEquals("Parcels", rules().get(0).getName());
		assertEquals(Rule.MODE_DENY, rules().get(0).getMode());
		assertEquals("1 (1)", counter(activity, R.id.menu_blocked));
		assertEquals("4 (1)", counter(activity, R.id.menu_main));
	}

	@Test
	public void listItemsAreTrimmedStrippedUniqueAndCommittedOnSave() throws Exception {
		MainActivity activity = edit(Rule.Filter.NUMBER);
		ViewGroup chips = activity.findViewById(R.id.content);
		// Only two chips survive: the first input, trimmed and stripped of ',' and ';', equals
		// STRANGER, so the STRANGER typed next is dropped as a duplicate, and the blank entry adds
		// nothing.
		for (String typed : new String[]{" +380,97;7654321 ", STRANGER, " ", "BANK INFO"}) {
			type(activity, R.id.key_word, typed);
			activity.findViewById(R.id.add).performClick();
		}
		assertEquals("[" + STRANGER + ", BANK INFO]", texts(chips, new ArrayList<>()).toString());
		// Removes the "BANK INFO" chip; the number typed next is never added with the button, yet
		// saving commits it along with STRANGER.
		chips.getChildAt(1).findViewById(R.id.del).performClick();
		type(activity, R.id.key_word, "+380630000000");
		type(activity, R.id.et_name, "Two numbers");
		save(activity);
		assertEquals(new java.util.HashSet<>(Arrays.asList(STRANGER, "+380630000000")),
				new java.util.HashSet<>(((NumbersValidator) rules().get(0).getValidator()).getItems()));
	}

	@Test
	public void keywordRuleKeepsItsWordOptionsAndLeavingAsksFirst() throws Exception {
		MainActivity activity = edit(Rule.Filter.KEYWORD);
		// Words separated by a space become separate chips; the second is removed, leaving only
		// "parcel".
		type(activity, R.id.key_word, "parcel office");
		activity.findViewById(R.id.add).performClick();
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
		((ViewGroup) activity.findViewById(R.id.content)).getChildAt(1).findViewById(R.id.del).performClick();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
		((CheckBox) activity.findViewById(R.id.cb_all_words)).setChecked(true);
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_exact_words)).isChecked());
		// Clearing the name forgets none of the edits above.
		type(activity, R.id.et_name, "");

		// Leaving with unsaved edits asks first; the positive answer tries to save, the empty name
		// is reported, and the second positive answer still stores the rule with its word and word
		// options.
		activity.onBackPressed();
		assertEquals(app.getString(R.string.exit_without_save), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.name_empty), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		KeywordsValidator keywords = (KeywordsValidator) rules().get(0).getValidator();
		assertEquals("[parcel]", keywords.getItems().toString());
		assertTrue(keywords.onlyAllWords());
		// The one message containing "parcel" is now blocked.
		assertEquals("1 (1)", counter(activity, R.id.menu_blocked));
	}

	@Test
	public void contactAndKnownRulesFollowTheContactsAndSwitches() throws Exception {
		MainActivity activity = edit(Rule.Filter.CONTACT);
		// Picks the contact from the field's suggestions; the saved contact rule moves that
		// contact's thread into the blocked list.
		pickSuggestion(activity.findViewById(R.id.key_word), "bohdan");
		type(activity, R.id.et_name, "No Bohdan");
		save(activity);
		assertEquals("1", counter(activity, R.id.menu_blocked));

		// The default rule allows all known contacts; switched off, it no longer shows as active.
		ListsTest.navigate(activity, R.id.menu_rules);
		((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
		settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_on_off));
		save(activity);
		assertEquals("1/1", counter(activity, R.id.menu_rules));
	}

	@Test
	public void blockFromAMessageOrThreadOpensTheEditorFilledIn() throws Exception {
		MainActivity activity = ThreadTest.openFirstThread(launch());
		ListView list = activity.findViewById(R.id.list);
		// Message 2 of the first thread is the one offered for blocking by text; the word dialog
		// lists its words, and item 1 is "see".
		list.getChildAt(2).performLongClick();
		choose(app.getString(R.string.block_text));
		AlertDialog words = (AlertDialog) latestDialog();
		words.getListView().performItemClick(null, 1, 1);
		tap(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("[see]", texts(activity.findViewById(R.id.content), new ArrayList<>()).toString());
		// Saving works without a typed name; the later "why blocked" step shows the rule stored
		// under the name "see".
		save(activity);

		activity.onBackPressed();
		settle();
		ListsTest.navigate(activity, R.id.menu_blocked);
		ThreadTest.openFirstThread(activity);
		((ListView) activity.findViewById(R.id.list)).getChildAt(0).performLongClick();
		// Asking why a blocked message was blocked lists the matching rules; choosing one opens it
		// in the editor.
		choose(app.getString(R.string.why_blocked));
		choose("see");
		settle();
		assertEquals("see", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());

		activity.onBackPressed();
		settle();
		activity.onBackPressed();
		settle();
		// Back on the inbox, row 0 is now the stranger's thread, and blocking it by number fills
		// the editor with that number.
		ListsTest.navigate(activity, R.id.menu_main);
		((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(0).performLongClick();
		choose(app.getString(R.string.block_num));
		settle();
		assertEquals("[" + STRANGER + "]", texts(activity.findViewById(R.id.content), new ArrayList<>()).toString());
	}
}
