/*
 * Pairs one single-number contact with its newest message and an unread flag, and sorts newest
 * first. Equality and hashing delegate to the contact.
 */
package ua.pp.formatbce.smsfilter.model;

import android.support.annotation.NonNull;

public class ContactSummary implements Comparable<ContactSummary> {
	private Contact.SingleNum contact;
	private SMSMessage lastSms;
	private boolean isUnread;

	public ContactSummary(Contact.SingleNum aContact) {
		contact = aContact;
	}

	public SMSMessage getLastSms() {
		return lastSms;
	}

	public void setLastSms(SMSMessage lastSms) {
		this.lastSms = lastSms;
	}

	public boolean isUnread() {
		return isUnread;
	}

	public void setUnread(boolean unread) {
		// The flag is sticky: once true, passing false does not clear it. Folding in several
		// messages marks the summary unread if any of them was.
		isUnread = isUnread || unread;
	}

	public Contact.SingleNum getContact() {
		return contact;
	}

	public void setContact(Contact.SingleNum contact) {
		this.contact = contact;
	}

	@Override
	public int hashCode() {
		return contact.hashCode();
	}

	@Override
	public boolean equals(Object in) {
		return in != null && in instanceof ContactSummary && ((ContactSummary) in).contact.equals(ContactSummary.this.contact);
	}

	/**
	 * If both have no SMS, Boolean.compare(true, true) gives 0. If only this one has none,
	 * compare(true, false) gives 1, so it sorts after the other. Otherwise the dates are compared
	 * in reverse order.
	 */
	@Override
	public int compareTo(@NonNull ContactSummary another) {
		// Orders the newest last message first. Summaries with no last SMS come after all others.
		return lastSms == null || another.lastSms == null ? Boolean.compare(lastSms == null, another.lastSms == null) : another.lastSms.getDate().compareTo(this.lastSms.getDate());
	}
}
