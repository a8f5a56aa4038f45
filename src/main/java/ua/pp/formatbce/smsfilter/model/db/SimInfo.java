/*
 * Links an SMS id string to a subscription id; findFor returns every row stored for a given SMS
 * id, possibly an empty list.
 */
package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;

import com.orm.SugarRecord;

import java.util.List;

public class SimInfo extends SugarRecord {
	@NonNull
	private String smsId = "";
	private int subscriptionId;
	
	public SimInfo() {
	}
	
	public SimInfo(@NonNull String smsId, int subscriptionId) {
		this.smsId = smsId;
		this.subscriptionId = subscriptionId;
	}
	
	public int getSubscriptionId() {
		return subscriptionId;
	}
	
	public static List<SimInfo> findFor(String smsId) {
		return find(SimInfo.class, "sms_id = ?", smsId);
	}
}
