/*
 * Sugar ORM record that stores a single long date value.
 */
package ua.pp.formatbce.smsfilter.model.db;

import com.orm.SugarRecord;

public class BlockedInfo extends SugarRecord {
	public long date;
}
