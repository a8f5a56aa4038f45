/*
 * Persisted keyword set with two matching flags, case sensitivity and whether all words are
 * required; the keywords themselves are DBKey rows managed by ListSugarRecord.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Set;

public class DBKeywordsValidator extends ListSugarRecord implements Serializable {
	private boolean caseSensitive;
	private boolean allWords;
	
	public DBKeywordsValidator() { }
	
	public DBKeywordsValidator(@NonNull Set<String> keywords, boolean caseSensitive, boolean allWords) {
		super(keywords);
		this.caseSensitive = caseSensitive;
		this.allWords = allWords;
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public boolean allWords() {
		return allWords;
	}
	
	public boolean set(Set<String> keywords, boolean caseSensitive, boolean allWords) {
		// super.set is the first operand, so it always runs and updates the key rows; only added
		// keywords or a changed flag count as a change, while removing keywords alone does not.
		boolean changed = super.set(keywords) || this.caseSensitive != caseSensitive || this.allWords != allWords;
		this.caseSensitive = caseSensitive;
		this.allWords = allWords;
		return changed;
	}
}
