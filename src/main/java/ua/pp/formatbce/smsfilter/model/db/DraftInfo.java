/*
 * Stores draft text keyed by the hash code of a Contact, so findFor can look up the draft for a
 * contact.
 */
package ua.pp.formatbce.smsfilter.model.db;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

import ua.pp.formatbce.smsfilter.model.Contact;

public class DraftInfo extends SugarRecord implements Serializable {
	private static final long serialVersionUID = 1827639587L;
	private final int contactHash;
	public String draft;
	
	public DraftInfo() {
		contactHash = 0;
	}

	public DraftInfo(Contact contact) {
		contactHash = contact.hashCode();
	}
	
	public static DraftInfo findFor(Contact contact) {
		// Matches on the stored hash and returns the first row found, or null when none matches.
		List<DraftInfo> info = find(DraftInfo.class, "contact_hash = ?", String.valueOf(contact.hashCode()));
		return info != null && !info.isEmpty() ? info.get(0) : null;
	}
	
}
