/*
 * Per-SMS starred flag in a Sugar ORM row keyed by SMS id; findFor lists matching rows, and set
 * changes the flag only in memory until saved.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import com.orm.SugarRecord;

import java.util.List;

public class StarredInfo extends SugarRecord {
	@NonNull
	private String smsId = "";
	private boolean starred;
	
	public StarredInfo() {
	}
	
	public StarredInfo(@NonNull String smsId) {
		this.smsId = smsId;
	}
	
	public static List<StarredInfo> findFor(String smsId) {
		return find(StarredInfo.class, "sms_id = ?", smsId);
	}
	
	public boolean get() {
		return starred;
	}
	
	public void set(boolean starred) {
		this.starred = starred;
	}
}
