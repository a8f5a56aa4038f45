/*
 * Persisted set of number strings, each kept as a DBKey row through ListSugarRecord.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Set;

public class DBNumbersValidator extends ListSugarRecord implements Serializable {
	
	public DBNumbersValidator() { }
	
	public DBNumbersValidator(@NonNull Set<String> numbers) {
		super(numbers);
	}
}
