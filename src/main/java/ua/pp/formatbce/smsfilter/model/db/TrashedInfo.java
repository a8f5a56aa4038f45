/*
 * Per-SMS trashed flag in a Sugar ORM row keyed by SMS id; findFor returns all rows for that id,
 * and set changes the flag only in memory until the row is saved.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import com.orm.SugarRecord;

import java.util.List;

@SuppressWarnings("unused")
public class TrashedInfo extends SugarRecord {
	@NonNull
	private String smsId = "";
	private boolean trashed;
	
	public TrashedInfo() {
	}
	
	public TrashedInfo(@NonNull String smsId) {
		this.smsId = smsId;
	}
	
	public static List<TrashedInfo> findFor(String smsId) {
		return find(TrashedInfo.class, "sms_id = ?", smsId);
	}
	
	public boolean get() {
		return trashed;
	}
	
	public void set(boolean trashed) {
		this.trashed = trashed;
	}
}
