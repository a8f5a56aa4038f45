/*
 * Stores one string as its own Sugar ORM row, tagged with the owning record's id and simple class
 * name so ListSugarRecord can query its keys by those two columns.
 */
package ua.pp.formatbce.smsfilter.model.db;

import com.orm.SugarRecord;

import java.io.Serializable;

public class DBKey extends SugarRecord implements Serializable {
	private String value;
	private String parentId;
	private String parentClass;
	
	DBKey(String key, String parentId, String parentClass) {
		value = key;
		this.parentId = parentId;
		this.parentClass = parentClass;
	}
	
	public DBKey() { }
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public boolean delete() {
		return super.delete();
	}
	
}
