/*
 * Models a contact, from the address book or typed by hand, with a name, an optional id,
 * normalized phone numbers and a saved message draft. Numbers are formatted by StringUtils before
 * storage and matched loosely through PhoneNumberUtils.compare. A plain Contact equals another by
 * name alone, while SingleNum holds one number and compares by that number as well. Unknown is a
 * SingleNum whose name is its number. The draft is looked up with DraftInfo.findFor when the
 * object is built, and setDraft saves or deletes it.
 */
package ua.pp.formatbce.smsfilter.model;

import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ua.pp.formatbce.smsfilter.model.db.DraftInfo;
import ua.pp.formatbce.smsfilter.utils.StringUtils;

public class Contact implements Serializable {
	private static final long serialVersionUID = 1827634587L;

	private final String id;//can be null for manually typed contact
	private final String name;
	private List<String> numbers;
	private DraftInfo draft;

	public Contact(String id, @NonNull String name) {
		this.id = id;
		this.name = name;

		draft = DraftInfo.findFor(this);
	}

	public String getId() {
		return id;
	}

	/**
	 * Duplicates are tested after formatting, so two spellings that format alike are stored once.
	 * A number that formats to empty is dropped.
	 */
	public void addNumber(String number) {
		if (numbers == null)
			numbers = new ArrayList<>();
		number = StringUtils.formatNumber(number);
		if (!TextUtils.isEmpty(number) && !numbers.contains(number))
			numbers.add(number);
	}

	public boolean hasNumber(String number) {
		if (numbers == null || numbers.isEmpty())
			return false;
		for (String n : numbers)
			if (PhoneNumberUtils.compare(n, number))
				return true;
		return false;
	}

	public String getName() {
		return name;
	}

	public String getMainNumber() {
		// The first number added is the main one. With no numbers, the literal "N/A" is returned,
		// and SingleNum's hash and equality then use it.
		return numbers != null && !numbers.isEmpty() ? numbers.get(0) : "N/A";
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the name only, which matches hashCode.
		return obj == null || !(obj instanceof Contact) ? false : ((Contact) obj).getName().equals(this.getName());
	}

	@Override
	public String toString() {
		return getName();
	}

	public List<String> getNumbers() {
		// Returns a copy, so callers cannot change the stored list.
		return numbers == null ? new ArrayList<>() : new ArrayList<>(numbers);
	}

	// Returns true if this contact has at least one phone number that can be sent messages to.
	public boolean hasReachableNumbers() {
		for (String number : getNumbers())
			if (StringUtils.isRecipientReachable(number))
				return true;
		return false;
	}

	public String getDraft() {
		return draft == null ? null : draft.draft;
	}

	public void setDraft(String draftText) {
		// Whitespace-only text counts as empty, so it deletes the stored draft instead of saving
		// it.
		if (draftText == null || TextUtils.isEmpty(draftText.trim())) {
			if (draft != null)
				draft.delete();
			draft = null;
		} else {
			if (draft == null)
				draft = new DraftInfo(this);
			draft.draft = draftText;
			draft.save();
		}
	}

	public static final class Unknown extends SingleNum {
		public Unknown(String phone) {
			super(null, phone, phone);
		}
	}

	public static class SingleNum extends Contact {
		public SingleNum(String id, @NonNull String name, @NonNull String number) {
			super(id, name);
			super.addNumber(number);
			// The number is part of this class's hash, which keys the draft, so it is looked up
			// again now that the number is set.
			((Contact) this).draft = DraftInfo.findFor(this);
		}

		/**
		 * Numbers added after the constructor's are ignored, so the main number never changes.
		 */
		@Override
		public void addNumber(String number) {
		}

		@Override
		public boolean hasNumber(String number) {
			// Only the main number is matched.
			return PhoneNumberUtils.compare(getMainNumber(), number);
		}

		@Override
		public int hashCode() {
			return getName().hashCode() * 17 + getMainNumber().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Contact))
				return false;
			Contact contact = (Contact) obj;
			return contact.getName().equals(getName()) && contact.getMainNumber().equals(getMainNumber());
		}

		@Override
		public String toString() {
			String name = getName(), number = getMainNumber();
			// For Unknown, the name and the number are the same string, so it is printed once.
			if (name.equals(number))
				return name;
			return name + " " + number;
		}
	}
}
