/*
 * Keeps the app's single list of SMS filter rules, loads it from the rule table, and applies it to
 * messages. getInstance builds the instance and reads the stored rules, adding default rules on
 * the first run. Each rule then initiates on its own thread, and until all of them have, check
 * queues messages instead of applying rules. When the last rule is ready, the list is sorted and
 * the queue is replayed. Each edit (create, change, move, delete, merge) runs on a new thread,
 * changes the list under its lock and calls reapplyRules, which re-sorts and asks App to recheck
 * messages with an Update that tells check which rules to rerun.
 */
package ua.pp.formatbce.smsfilter.core.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import rx.functions.Action0;
import rx.functions.Action1;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.DBRule;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class RulesManager {
	private static volatile RulesManager instance;

	/**
	 * Rules that have finished initiating. sortRules keeps them sorted, with each rule's priority
	 * equal to its index. The list object is also the lock taken for every change to it.
	 */
	private final List<Rule> mRules = new NonNullArrayList<>();
	/**
	 * Rules that have been read but are not yet initiated; while this list is non-empty, check
	 * queues messages. It is a Vector, whose methods are synchronized, because init callbacks on
	 * separate threads remove from it.
	 */
	private List<Rule> mNonInitiatedRules = new Vector<>();
	/**
	 * Messages that arrived before every rule was initiated, kept with their update and callback.
	 * checkNonChecked replays them in arrival order.
	 */
	private final Queue<SMSMessageWrapper> mNonCheckedMessages = new LinkedList<>();

	/**
	 * A list holding one null, so that removeAll in sortRules strips every null entry in one call.
	 */
	private final List<Rule> nulls = Collections.singletonList(null);

	private RulesManager() {
	}

	//returns the instance without reading rules
	public static RulesManager getInstanceNoInit() {
		// An instance made here has no pending rules, so check applies the rule list at once, even
		// while it is empty. A later getInstance call finds the instance set and returns it
		// without reading rules.
		if (instance == null) {
			synchronized(RulesManager.class) {
				if (instance == null)
					instance = new RulesManager();
			}
		}
		return instance;
	}

	public static RulesManager getInstance(Context context) {
		if (instance == null) {
			synchronized(RulesManager.class) {
				if (instance == null) {
					RulesManager manager = new RulesManager();
					// readRules runs inside the lock, so only the thread that creates the instance
					// reads rules. The instance is published only after that, so no other thread
					// gets it with its rules not yet read.
					manager.readRules(context);
					instance = manager;
				}
			}
		}
		return instance;
	}

	private void readRules(@NonNull Context context) {
		final List<Rule.Filter> filtersToCreate = new ArrayList<>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is saved before the defaults are built, so defaults are offered on the first
		// run only, even if creating them returns null.
		if (!prefs.getBoolean("default_rules_created", false)) {
			//first run, need to create default rule(s)
			prefs.edit().putBoolean("default_rules_created", true).apply();
			for (Rule.Filter filter : Rule.Filter.values())
				if (filter.isDefault())
					filtersToCreate.add(filter);
		}
		// A database error is only printed. Rules read before it are kept, and defaults are still
		// created.
		try {
			for (final DBRule rule : DBRule.listAll(DBRule.class)) {
				Rule fromDb = Rule.read(context, rule);
				if (fromDb != null) {
					//no default rule is needed for a filter that already has a stored rule
					filtersToCreate.remove(fromDb.getFilter());
					mNonInitiatedRules.add(fromDb);
				}
			}
		} catch (SQLiteException sqlie) {
			sqlie.printStackTrace();
		}

		if (!filtersToCreate.isEmpty())
			for (Rule.Filter filter : filtersToCreate) {
				Rule defaultRule = createDefaultRule(context, filter);
				if (defaultRule != null)
					mNonInitiatedRules.add(0, defaultRule);
			}

		// Loops over a copy because init callbacks remove entries from mNonInitiatedRules,
		// possibly while this loop is still running. The callback moves its rule into mRules under
		// the list lock. The callback that empties the pending list sorts the rules and replays
		// the queued messages.
		for (final Rule rule : new ArrayList<>(mNonInitiatedRules))
			new Thread(() -> rule.addInitCallback(() -> {
				synchronized (mRules) {
					mRules.add(rule);
					mNonInitiatedRules.remove(rule);
					if (mNonInitiatedRules.isEmpty()) {
						//sort rules only when all of them are initiated
						sortRules();
						checkNonChecked();
					}
				}
			})).start();
	}

	/**
	 * Called from the last init callback while the mRules lock is held. Each queued message goes
	 * through check, which now finds no pending rules and applies them directly. The thread list
	 * is refreshed once at the end, even when the queue was empty.
	 */
	private void checkNonChecked() {
		synchronized(mNonCheckedMessages) {
			while (!mNonCheckedMessages.isEmpty()) {
				SMSMessageWrapper msgWrapper = mNonCheckedMessages.poll();
				check(msgWrapper.message, msgWrapper.update, msgWrapper.callback);
			}
			ViewUtils.refreshThreadsList();
		}
	}

	@Nullable
	private Rule createDefaultRule(final @NonNull Context context, Rule.Filter filter) {
		// MODE_ALLOW and priority -1; sendAnalytics reports MODE_ALLOW as "allow".
		return Rule.create(null, Rule.MODE_ALLOW, -1, context.getString(R.string.default_rule), filter, filter.readValidator(context, null), true);
	}

	/**
	 * Everything must be run in non-UI thread
	 */
	private void reapplyRules(final @NonNull Context context, @Nullable final Update update) {
		synchronized(mRules) {
			sortRules();
		}
		Context appContext = context.getApplicationContext();
		if (appContext instanceof App) {
			((App) appContext).recheckRules(update, this);
		}
	}

	public List<Rule> getRules() {
		return mRules;
	}

	public void createOrUpdateRule(@Nullable final Rule origne,
								   final @NonNull Context context,
								   final int mode,
								   final @NonNull String name,
								   @Nullable final Rule.Filter filter,
								   @Nullable final IValidator validator,
								   final boolean enabled,
								   @Nullable final Action0 callback) {
		new Thread(() -> {
			if (origne != null) {
				synchronized (mRules) {
					mRules.remove(origne);
				}
				reapplyRules(context, new Update.Deleted(origne));
			}
			// An edited rule keeps its old priority, and a new rule gets -1. The old rule was
			// already removed and its results cleared through Update.Deleted, so the recreated
			// rule is checked afresh through Update.Added.
			Rule rule = Rule.create(origne, mode, origne == null ? -1 : origne.getPriority(), name, filter, validator, enabled);
			if (rule != null) {
				synchronized (mRules) {
					// Clamps the priority to a valid index. Priority -1 inserts at 0, and priority
					// 9 with 4 rules inserts at 4, the end. reapplyRules then re-sorts the list
					// and renumbers the priorities.
					mRules.add(Math.min(Math.max(0, rule.getPriority()), mRules.size()), rule);
				}
				reapplyRules(context, new Update.Added(rule));
				sendAnalytics(origne == null ? "rule_create" : "rule_change", rule, context);
			}
			// The callback runs on the worker thread after all updates, even when Rule.create
			// returned null.
			if (callback != null)
				callback.call();
		}).start();
	}

	private void sendAnalytics(final String eventType, final Rule rule, final @NonNull Context context) {
		final Bundle bundle = new Bundle();
		// MODE_ALLOW is reported as "allow", any other value as "deny".
		bundle.putString("mode", rule.getMode() == Rule.MODE_ALLOW ? "allow" : "deny");
		bundle.putString("kind", rule.getFilter().name());
		bundle.putString("enabled", String.valueOf(rule.isEnabled()));//true -> "true", false -> "false"
		bundle.putInt("overall_rules_count", mRules.size());
		int enabledCount = 0;
		synchronized (mRules) {
			for (Rule r : mRules)
				if (r.isEnabled())
					enabledCount++;
		}
		bundle.putInt("enabled_rules_count", enabledCount);
		FirebaseAnalytics.getInstance(context).logEvent(eventType, bundle);
	}

	/**
	 * Both callers hold the mRules lock. After sorting, priorities are renumbered to list indices:
	 * with three rules they become 0, 1, 2, whatever they were before.
	 */
	private void sortRules() {
		mRules.removeAll(nulls);//make sure there are not any nulls
		Collections.sort(mRules);
		for (int i = 0; i < mRules.size(); i++) {
			Rule rule = mRules.get(i);
			if (rule != null)
				rule.setPriority(i);
		}
	}

	public void check(@NonNull SMSMessage message, @Nullable Update update, Action1<SMSMessage> callback) {
		// While any rule is still initiating, the else branch handles the message and may queue
		// it.
		if (mNonInitiatedRules.isEmpty()) {
			if (message instanceof SMSMessage.Out) {
				//rules are not applied to outgoing sms
				callback.call(message);
				return;
			}
			// Chooses which rules to rerun. A null update reruns all of them, Contacts reruns only
			// CONTACT and KNOWN rules, and Moved reruns none. Any other update supplies its own
			// list, which holds the one added or deleted rule.
			List<Rule> rulesCopy = null;
			if (update == null) {
				rulesCopy = new ArrayList<>(mRules);
			} else if (update instanceof Update.Contacts) {
				rulesCopy = new ArrayList<>();
				for (Rule rule : mRules) {
					//we need to recheck all rules related to contacts
					if (rule.getFilter() == Rule.Filter.CONTACT || rule.getFilter() == Rule.Filter.KNOWN)
						rulesCopy.add(rule);
				}
			} else if (update instanceof Update.Moved) {
				//rules sorted except message's rules, they must be sorted too
				message.resortRules();
				callback.call(message);
				return;
			} else
				rulesCopy = update.getList();

			if (rulesCopy == null || rulesCopy.isEmpty()) {
				callback.call(message);
				return;
			}

			// The stored results of the rules about to rerun are dropped first, so a rerun leaves
			// no stale entries. For a deleted rule, this removal is the whole job.
			message.removeAll(rulesCopy);
			if (update instanceof Update.Deleted) {
				callback.call(message);
				return;
			}
			// Disabled rules are skipped, so their earlier results stay removed and they no longer
			// affect the message.
			for (Rule rule : rulesCopy) {
				if (rule.isEnabled())
					rule.check(message);
			}
			callback.call(message);
		} else {
			// Tested again under the queue's lock: when the last rule finished in between, its
			// replay has run or waits for this lock, so the message is checked here instead.
			synchronized(mNonCheckedMessages) {
				if (!mNonInitiatedRules.isEmpty()) {
					mNonCheckedMessages.offer(new SMSMessageWrapper(message, update, callback));
					return;
				}
			}
			// This call is reached only after the pending list was seen empty under the queue
			// lock, so it takes the first branch.
			check(message, update, callback);
		}
	}

	public void changePriority(final @NonNull Context context, final int from, final int to, @Nullable final Action0 callback) {
		new Thread(() -> {
			int minPosition = Math.min(from, to);
			int maxPosition = Math.max(from, to);
			synchronized (mRules) {
				// Example: from 1 to 3 gives the span 1..3. The moved rule gets Integer.MAX_VALUE,
				// the span is sorted, and its rules get priorities 1, 2, 3 in that order. mRules
				// itself is reordered later by sortRules inside reapplyRules.
				List<Rule> subList = new ArrayList<Rule>(mRules.subList(minPosition, maxPosition + 1));
				mRules.get(from).setPriority(minPosition == from ? Integer.MAX_VALUE : Integer.MIN_VALUE);//make it first or last
				Collections.sort(subList);
				for (int i = 0; i < subList.size(); i++)
					subList.get(i).setPriority(minPosition + i);
			}
			// With Moved, check only re-sorts each message's own rule list.
			reapplyRules(context, new Update.Moved());
			if (callback != null)
				callback.call();
		}).start();
	}

	public void deleteRule(final @NonNull Context context, final @NonNull Rule rule, @Nullable final Action0 callback) {
		new Thread(() -> {
			// The database row is deleted whether or not the rule is in the list, and analytics
			// are sent either way.
			rule.deleteFromDb();
			if (mRules.indexOf(rule) > -1) {
				synchronized(mRules) {
					mRules.remove(rule);
				}
				reapplyRules(context, new Update.Deleted(rule));
			}
			sendAnalytics("rule_delete", rule, context);
			if (callback != null)
				callback.call();
		}).start();
	}

	/**
	 * Compares every ordered pair, O(n²), and returns on the first pair that is not equal but is
	 * similar.
	 */
	public boolean hasSimilarRules() {
		synchronized(mRules) {
			for (Rule rule : mRules)
				for (Rule toCompare : mRules)
					if (!toCompare.equals(rule) && rule.isSimilarTo(toCompare))
						return true;
		}
		return false;
	}

	public void mergeSimilarRules(
			@NonNull
			final Context context,
			final @NonNull Action0 callback) {
		new Thread(() -> {
			Map<Rule, List<Rule>> similarRules = new HashMap<>();
			synchronized (mRules) {
				// Groups the rules. Each rule joins the first existing key similar to it;
				// otherwise it becomes a new key with an empty group. With A, B, C where only B is
				// similar to A, the map ends as A -> [B] and C -> [].
				for (Rule rule : mRules) {
					boolean found = false;
					for (Rule key : similarRules.keySet()) {
						if (key.isSimilarTo(rule)) {
							similarRules.get(key).add(rule);
							found = true;
							break;
						}
					}
					if (!found)
						similarRules.put(rule, new ArrayList<>());
				}
			}
			List<Rule> similarToRemove = new ArrayList<>();
			// Each key absorbs the validators of its group. The absorbed rules are then deleted
			// from the database and removed from the list.
			for (Rule key : similarRules.keySet()) {
				for (Rule extraRule : similarRules.get(key)) {
					key.mergeValidator(extraRule.getValidator());
					similarToRemove.add(extraRule);
				}
			}
			synchronized(mRules) {
				for (Rule rule : similarToRemove) {
					rule.deleteFromDb();
					if (mRules.indexOf(rule) > -1)
						mRules.remove(rule);
				}
			}
			// A null update makes check rerun all rules on every message.
			reapplyRules(context, null);
			callback.call();
		}).start();
	}

	/**
	 * Only add(T) and addAll drop nulls, and addAll returns true even when nothing was added. The
	 * indexed add(int, T) passes nulls through; sortRules removes any that get in.
	 */
	private class NonNullArrayList<T> extends ArrayList<T> {
		@Override
		public boolean add(T e) {
			return e != null && super.add(e);
		}

		@Override
		public boolean addAll(@NonNull Collection<? extends T> c) {
			for (T t : c)
				add(t);
			return true;
		}
	}

	/**
	 * Holds the arguments of a check call made before all rules were initiated, so checkNonChecked
	 * can replay it later.
	 */
	private class SMSMessageWrapper {
		private SMSMessage message;
		private Update update;
		private Action1<SMSMessage> callback;

		private SMSMessageWrapper(SMSMessage message, Update update, Action1<SMSMessage> callback) {
			this.message = message;
			this.update = update;
			this.callback = callback;
		}
	}
}
