/*
 * Represents one text message, incoming (In) or outgoing (Out), with its formatted number, text,
 * date, SIM subscription and the rules that matched it. The rule list is kept sorted so that its
 * first entry alone decides isBlocked. RulesManager clears entries with removeAll before a
 * recheck. Starred and trashed flags live in separate StarredInfo and TrashedInfo records, created
 * on first use from the message id. Two messages are equal by id when both have one, and otherwise
 * by number and text.
 */
package ua.pp.formatbce.smsfilter.model;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.model.db.StarredInfo;
import ua.pp.formatbce.smsfilter.model.db.TrashedInfo;
import ua.pp.formatbce.smsfilter.utils.StringUtils;
import ua.pp.formatbce.smsfilter.utils.Utils;

public abstract class SMSMessage {
	/**
	 * Both comparators order by date; DATE_DESC puts the newest message first.
	 */
	public static Comparator<SMSMessage> DATE_ASC = (lhs, rhs) -> lhs.date.compareTo(rhs.date);
	public static Comparator<SMSMessage> DATE_DESC = (lhs, rhs) -> rhs.date.compareTo(lhs.date);

	private String id;
	@NonNull
	private final String number;
	@NonNull
	private final String text;
	private final Date date;
	@NonNull
	private List<Rule> mRules = new ArrayList<>();
	private StarredInfo starred;
	private TrashedInfo trashed;
	private int subscriptionId;

	/**
	 * The constructor is private, so only the nested In and Out can subclass. The number is
	 * normalized with the same StringUtils formatting that Contact uses.
	 */
	@SuppressWarnings("SameParameterValue")
	private SMSMessage(@Nullable String id, @NonNull String number, @NonNull String text, @NonNull Date date, int subscriptionId) {
		this.number = StringUtils.formatNumber(number);
		this.text = text;
		this.date = date;
		this.id = id;
		this.subscriptionId = subscriptionId;
	}

	/**
	 * Sets the id after construction and returns the same object for chaining. From then on,
	 * equals compares by id against any other message that has an id.
	 */
	public SMSMessage withId(@NonNull String id) {
		this.id = id;
		return this;
	}

	@NonNull
	public String getText() {
		return text;
	}

	@NonNull
	public String getNumber() {
		return number;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * A message from today shows only the time. Otherwise it shows the full date when asked, or
	 * the form Utils builds.
	 */
	public String getReadableDate(Context context, boolean showYearAndMonth) {
		if (DateUtils.isToday(date.getTime()))
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		else if (showYearAndMonth)
			return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
		else
			return Utils.getHumanReadableDate(context, date.getTime());
	}

	/**
	 * Removing first keeps a single entry for each rule, as judged by equals, so adding a rule
	 * already present only re-sorts.
	 */
	public void addRule(@Nullable final Rule rule) {
		mRules.remove(rule);
		mRules.add(rule);
		resortRules();
	}

	public void resortRules() {
		Collections.sort(mRules);
	}

	public boolean isBlocked() {
		// Only the first rule after sorting decides; MODE_DENY marks the message as blocked.
		return !mRules.isEmpty() && mRules.get(0).getMode() == Rule.MODE_DENY;
	}

	public boolean hasRules() {
		return !mRules.isEmpty();
	}

	@NonNull
	public List<Rule> getRulesList() {
		// The view is read-only; changes go through addRule and removeAll.
		return Collections.unmodifiableList(mRules);
	}

	public String getSummaryMessage() {
		String text = getText();
		return TextUtils.isEmpty(text) ? "" : text.replace("\n", " ");
	}

	@Override
	public int hashCode() {
		// The hash uses only number and text, which equals also compares when ids are missing.
		// Messages with the same number and text but different ids are unequal yet share a hash,
		// which hashing allows.
		return number.hashCode() * 17 + text.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!obj.getClass().equals(this.getClass()))
			return false;
		SMSMessage sms = (SMSMessage) obj;
		// When both messages have ids, the ids alone decide.
		if (id != null && sms.id != null)
			return Objects.equals(id, sms.id);
		return Objects.equals(number, sms.number) && Objects.equals(text, sms.text);
	}

	public abstract Uri getUri();

	public abstract boolean isRead();

	public abstract void setRead(boolean isRead);

	public String getId() {
		return id;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(int subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void removeAll(List<Rule> rules) {
		mRules.removeAll(rules);
	}

	public boolean isStarred() {
		return starred != null && starred.get();
	}

	public boolean isTrashed() {
		return trashed != null && trashed.get();
	}

	public void setStarred(boolean isStarred) {
		// The record is created on first use with this message's id, then saved on every change.
		if (starred == null)
			setStarredInfo(new StarredInfo(id));
		starred.set(isStarred);
		starred.save();
	}

	public void setTrashed(boolean isTrashed) {
		if (trashed == null)
			setTrashedInfo(new TrashedInfo(id));
		trashed.set(isTrashed);
		trashed.save();
	}

	/**
	 * Replacing the record deletes the previous one.
	 */
	public void setStarredInfo(StarredInfo starredInfo) {
		if (starred != null)
			starred.delete();
		starred = starredInfo;
	}

	public void setTrashedInfo(TrashedInfo trashedInfo) {
		if (trashed != null)
			trashed.delete();
		trashed = trashedInfo;
	}

	public static class Out extends SMSMessage {
		private final int status;

		public Out(String number, String text, Date date, int status, int subscriptionId) {
			this(null, number, text, date, status, subscriptionId);
		}

		public Out(String id, String number, String text, Date date, int status, int subscriptionId) {
			super(id, number, text, date, subscriptionId);
			this.status = status;
		}

		@Override
		public Uri getUri() {
			return Telephony.Sms.Sent.CONTENT_URI;
		}

		@Retention(RetentionPolicy.SOURCE)
		public @interface Status {

		}

		public int getRawStatus() {
			return status;
		}

		@DrawableRes
		public int getStatusImage() {
			// Maps Telephony status codes to icons. STATUS_NONE and any unlisted code give 0,
			// meaning no image.
			switch (status) {
				case Telephony.Sms.STATUS_COMPLETE:
					return R.drawable.ic_status_delivered;
				case Telephony.Sms.STATUS_PENDING:
					return R.drawable.ic_status_sent;
				case Telephony.Sms.STATUS_FAILED:
					return R.drawable.ic_status_failed;
				case Telephony.Sms.STATUS_NONE:
					return 0;
				default:
					return 0;
			}
		}

		@Override
		public boolean isRead() {
			// An outgoing message always counts as read, and setRead ignores changes.
			return true;
		}

		@Override
		public void setRead(boolean isRead) {
		}
	}

	public static class In extends SMSMessage {
		private boolean read;

		public In(String number, String text, Date date, boolean read, int subscriptionId) {
			this(null, number, text, date, read, subscriptionId);
		}

		public In(String id, String number, String text, Date date, boolean read, int subscriptionId) {
			super(id, number, text, date, subscriptionId);
			// Stores the initial read state through setRead.
			setRead(read);
		}

		@Override
		public boolean isRead() {
			return read;
		}

		@Override
		public void setRead(boolean isRead) {
			read = isRead;
		}

		@Override
		public Uri getUri() {
			return Telephony.Sms.Inbox.CONTENT_URI;
		}
	}
}
