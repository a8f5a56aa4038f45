/*
 * Sugar ORM row describing one rule: name, filter, mode, priority and enabled flag, plus a
 * reference to a validator record by class name and id. getValidator loads that record by
 * reflection and, for list validators, fills its key set before returning it. Equality and hashing
 * use only the database id.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.Nullable;

import com.orm.SugarRecord;

import java.io.Serializable;

public class DBRule extends SugarRecord implements Serializable {
	private String name;
	private int filter, mode, priority;
	private boolean enabled;
	private long validatorId;
	private String validatorClass;
	
	@SuppressWarnings("unused")
	public DBRule() {
	}
	
	@SuppressWarnings("WeakerAccess")
	public DBRule(String name, int filter, int mode, int priority,
	              boolean enabled, long validatorId, @Nullable String validatorClassName) {
		this.name = name;
		this.filter = filter;
		this.mode = mode;
		this.priority = priority;
		this.enabled = enabled;
		validatorClass = validatorClassName;
		this.validatorId = validatorId;
	}
	
	public String getName() {
		return name;
	}
	
	public int getFilter() {
		return filter;
	}
	
	public int getMode() {
		return mode;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	@Nullable
	public Object getValidator() {
		// A null class name means the rule has no validator, so null is returned without a lookup.
		if (validatorClass == null) return null;
		try {
			// validatorClass must be a fully qualified class name for Class.forName to resolve it;
			// otherwise the exception is printed and null returned.
			Class<?> cls = Class.forName(validatorClass);
			final Object validator = findById(cls, validatorId);
			// A list validator loaded by findById has an empty key map until init reads its DBKey
			// rows.
			if (validator instanceof ListSugarRecord) {
				((ListSugarRecord) validator).init();
			}
			return validator;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void set(String name, int filter, int mode, int priority,
	                boolean enabled, long validatorId, @Nullable String validatorClassName) {
		this.name = name;
		this.filter = filter;
		this.mode = mode;
		this.priority = priority;
		this.enabled = enabled;
		validatorClass = validatorClassName;
		this.validatorId = validatorId;
	}
	
	@Override
	public boolean equals(Object obj) {
		// A rule with a null id, i.e. not yet saved, compares unequal to every rule.
		return obj instanceof DBRule && getId() != null && getId().equals(((DBRule) obj).getId());
	}
	
	@Override
	public int hashCode() {
		// Hash is the id narrowed to int; unsaved rules hash to 0.
		return getId() == null ? 0 : getId().intValue();
	}
}
