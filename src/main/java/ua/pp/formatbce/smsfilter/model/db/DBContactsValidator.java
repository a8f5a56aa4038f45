/*
 * Persisted set of contact strings; ListSugarRecord keeps each string as its own DBKey row linked
 * to this record.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Set;

public class DBContactsValidator extends ListSugarRecord implements Serializable {
	
	public DBContactsValidator() { }
	
	public DBContactsValidator(@NonNull Set<String> contacts) {
		super(contacts);
	}
}
