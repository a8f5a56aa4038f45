package ua.pp.formatbce.smsfilter.core.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the rules affected by a change. RulesManager.check chooses what to recheck from the
 * subclass type and getList. Moved and Contacts carry an empty list.
 */
public class Update {
	private final List<Rule> checkList = new ArrayList<>();

	private Update(Rule rule) {
		if (rule != null)
			checkList.add(rule);
	}

	List<Rule> getList() {
		return checkList;
	}

	/**
	 * Rule was added, only this rule must be checked against all sms
	 */
	static class Added extends Update {
		Added(Rule added) {
			super(added);
		}
	}

	/**
	 * Rule was deleted, it only has to be removed from the messages' rules
	 */
	static class Deleted extends Update {
		Deleted(Rule deleted) {
			super(deleted);
		}
	}

	/**
	 * A rule (or several of them) was moved, their order was changed, other parameters was not changed, no need to recheck rules
	 */
	static class Moved extends Update {
		Moved() {
			super(null);
		}
	}

	/**
	 * Contacts was added or deleted, we must check only rules connected to contacts
	 */
	public static class Contacts extends Update {
		public Contacts() {
			super(null);
		}
	}
}
