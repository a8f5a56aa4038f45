/*
 * Tests RulesManager and the validators directly against Host's filled phone. deny adds a deny
 * rule through createOrUpdateRule and finds it again by name. checked runs RulesManager.check and
 * captures the message its callback passes back. Each step that writes rules is followed by
 * settle. The validator tests call each validator's call method on bare incoming messages.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ua.pp.formatbce.smsfilter.Host;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: rule order, RulesManager.check with each update, and each validator. */
public class RulesTest extends Host {

	private RulesManager manager() throws InterruptedException {
		RulesManager manager = RulesManager.getInstance(app);
		// settle lets the work started by getInstance finish; the first test's assertion on the
		// rule list relies on it.
		settle();
		return manager;
	}

	private Rule deny(RulesManager manager, String name, IValidator validator) throws InterruptedException {
		// A null first argument makes a new rule, and its filter follows the validator's class.
		manager.createOrUpdateRule(null, app, Rule.MODE_DENY, name, validator instanceof NumbersValidator ? Rule.Filter.NUMBER : Rule.Filter.KEYWORD, validator, true, null);
		settle();
		// The rule is found by name, so with two rules of the same name the first in list order is
		// returned.
		for (Rule rule : manager.getRules()) {
			if (rule.getName().equals(name)) {
				return rule;
			}
		}
		throw new AssertionError(name);
	}

	private static SMSMessage in(String number, String text) {
		return new SMSMessage.In(number, text, new Date(), false, -1);
	}

	private static SMSMessage checked(RulesManager manager, SMSMessage message, Update update) {
		SMSMessage[] result = new SMSMessage[1];
		// The value is read as soon as check returns. If the callback runs later, null is
		// returned, and the caller's next call on it throws.
		manager.check(message, update, checked -> result[0] = checked);
		return result[0];
	}

	private static Set<String> numbers(String... numbers) {
		return new HashSet<>(Arrays.asList(numbers));
	}

	@Test
	public void theFirstEnabledRuleInPriorityOrderDecides() throws Exception {
		RulesManager manager = manager();
		// A fresh manager holds only the default allow rule, and the new deny rule is placed ahead
		// of it.
		assertEquals("[Default rule (ALLOW)]", manager.getRules().toString());
		Rule spam = deny(manager, "Anna off", new NumbersValidator(numbers(ANNA)));
		assertEquals("[Anna off (DENY), Default rule (ALLOW)]", manager.getRules().toString());
		assertTrue(checked(manager, in(ANNA, "Hi"), null).isBlocked());

		// Moving index 0 to 1 puts the allow rule first. The message is then allowed, yet it still
		// records both rules it was checked against.
		manager.changePriority(app, 0, 1, null);
		settle();
		assertEquals("[Default rule (ALLOW), Anna off (DENY)]", manager.getRules().toString());
		SMSMessage moved = in(ANNA, "Hi");
		checked(manager, moved, null);
		assertFalse(moved.isBlocked());
		assertEquals(2, moved.getRulesList().size());

		Rule known = manager.getRules().get(0);
		// Saved again with false where deny passes true, the default rule goes back behind the
		// deny rule, and compareTo agrees with that order.
		manager.createOrUpdateRule(known, app, Rule.MODE_ALLOW, known.getName(), known.getFilter(), known.getValidator(), false, null);
		settle();
		assertEquals("[Anna off (DENY), Default rule (ALLOW)]", manager.getRules().toString());
		assertTrue(checked(manager, in(ANNA, "Hi"), null).isBlocked());
		assertTrue(spam.compareTo(manager.getRules().get(1)) < 0);
	}

	@Test
	public void eachUpdateRechecksOnlyWhatItConcerns() throws Exception {
		RulesManager manager = manager();
		Rule spam = deny(manager, "Anna off", new NumbersValidator(numbers(ANNA)));
		SMSMessage message = checked(manager, in(ANNA, "Hi"), null);
		assertEquals(2, message.getRulesList().size());

		// A Deleted update returns the same message, drops that rule from it and clears the block;
		// Added restores the block.
		assertSame(message, checked(manager, message, new Update.Deleted(spam)));
		assertEquals(1, message.getRulesList().size());
		assertFalse(message.isBlocked());
		checked(manager, message, new Update.Added(spam));
		assertTrue(message.isBlocked());
		// Moved and Contacts run the check again: the block holds and both rules are listed again.
		checked(manager, message, new Update.Moved());
		assertTrue(message.isBlocked());
		checked(manager, message, new Update.Contacts());
		assertEquals(2, message.getRulesList().size());

		// An outgoing message gets no rules recorded on it.
		SMSMessage out = new SMSMessage.Out(ANNA, "Hi", new Date(), 0, -1);
		checked(manager, out, null);
		assertFalse(out.hasRules());
	}

	@Test
	public void mergedRulesKeepEveryItemTheyBlocked() throws Exception {
		RulesManager manager = manager();
		deny(manager, "Prizes", new KeywordsValidator(new HashSet<>(Collections.singleton("prize")), false, false));
		deny(manager, "Parcels", new KeywordsValidator(new HashSet<>(Collections.singleton("parcel")), false, false));
		// Two keyword deny rules built with the same flags count as similar; merging leaves one
		// deny rule beside the default rule.
		assertTrue(manager.hasSimilarRules());
		manager.mergeSimilarRules(app, () -> { });
		settle();
		assertEquals(2, manager.getRules().size());
		// Both keywords still block after the merge.
		assertTrue(checked(manager, in(STRANGER, "A prize for you"), null).isBlocked());
		assertTrue(checked(manager, in(STRANGER, "Your parcel is here"), null).isBlocked());
	}

	@Test
	public void numbersCompareLooselyWhenReachableAndExactlyOtherwise() {
		// A number given as digits matches any formatting of the same number. A word such as BANK
		// must match exactly, case included.
		NumbersValidator numbers = new NumbersValidator(numbers("0501112233", "BANK"));
		assertTrue(numbers.call(in("+38 (050) 111-22-33", "")));
		assertFalse(numbers.call(in("+380501112234", "")));
		assertTrue(numbers.call(in("BANK", "")));
		assertFalse(numbers.call(in("Bank", "")));
	}

	@Test
	public void keywordsMatchAnyAllOrExactWordsAndLookAlikeLetters() {
		KeywordsValidator any = new KeywordsValidator(numbers("parcel", "prize"), false, false);
		// With both flags false, matching ignores case and accepts Cyrillic look-alike letters,
		// but a keyword must stand as a whole word, so parcels misses.
		assertTrue(any.call(in(STRANGER, "Your PARCEL is here")));
		// Cyrillic "а" and "с" in place of the Latin ones.
		assertTrue(any.call(in(STRANGER, "Your pаrсel is here")));
		assertFalse(any.call(in(STRANGER, "Your parcels are here")));

		// With true first, both the case and the letters must match exactly.
		KeywordsValidator exact = new KeywordsValidator(numbers("Parcel"), true, false);
		assertTrue(exact.call(in(STRANGER, "Parcel, sir")));
		assertFalse(exact.call(in(STRANGER, "parcel, sir")));
		assertFalse(exact.call(in(STRANGER, "Pаrcel, sir")));
		// Words in Cyrillic are words too.
		assertTrue(new KeywordsValidator(numbers("Посилка"), true, false).call(in(STRANGER, "Ваша Посилка чекає")));

		// With true second, every keyword must appear, and isExactWords reports true for this
		// validator.
		KeywordsValidator all = new KeywordsValidator(numbers("parcel", "prize"), false, true);
		assertTrue(all.isExactWords());
		assertTrue(all.call(in(STRANGER, "A prize in a parcel")));
		assertFalse(all.call(in(STRANGER, "A prize")));
		// In these cases similarity follows the flags, not the keywords: the validator for x
		// shares no word with any, yet counts as similar.
		assertFalse(all.isSimilarTo(any));
		assertTrue(any.isSimilarTo(new KeywordsValidator(numbers("x"), false, false)));
	}

	@Test
	public void contactAndKnownValidatorsFollowTheContacts() throws Exception {
		ContactValidator anna = ContactValidator.createFrom(app, numbers("Anna Koval"));
		KnownValidator known = KnownValidator.readFrom(app);
		// Both validators load contacts in the background and report through these callbacks,
		// which settle lets run.
		boolean[] ready = new boolean[2];
		anna.setInitDoneCallback(() -> ready[0] = true);
		known.setInitDoneCallback(() -> ready[1] = true);
		settle();
		assertTrue(ready[0] && ready[1]);
		assertTrue(anna.call(in(ANNA, "")));
		assertFalse(anna.call(in(BOHDAN, "")));
		assertTrue(known.call(in(BOHDAN, "")));
		assertFalse(known.call(in(STRANGER, "")));
		// findContact matches a formatted number to the stored contact. An unknown number comes
		// back as a contact named with the number itself.
		assertTrue(ContactDataCollector.findContact("+38 (067) 222-33-44").getName().equals("Bohdan Shevchenko"));
		assertEquals(STRANGER, ContactDataCollector.findContact(STRANGER).getName());
	}
}
