/*
 * Keeps an in-memory map of the loaded SMS messages, grouped by contact, and serves it to the
 * screens through EventBus events and callbacks. When the sticky contacts-loaded event arrives,
 * the SMS store is streamed through the rules manager, and each checked message is filed under its
 * contact. Saves, deletes, rule rechecks and read marks all update that same map. Code that reads
 * or writes the map takes the SYNC lock. Each counter pass runs on a new thread and holds COUNTING
 * while it counts, posts the totals and updates the badge. The class also creates the notification
 * channels and the database schema at start, keeps the SIM list, and builds sent and delivered
 * PendingIntents whose receivers record the outgoing message's status.
 */
package ua.pp.formatbce.smsfilter.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.functions.Action1;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.core.eventbus.EventCountersUpdated;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageDelivered;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageRead;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageReceived;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessagesDeleted;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewBlockedMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNewMessage;
import ua.pp.formatbce.smsfilter.core.eventbus.EventShouldUpdateCounters;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.core.filters.Update;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.ContactSummary;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.PermissionsRequestActivity;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.DBUtils;
import ua.pp.formatbce.smsfilter.utils.Icon;
import ua.pp.formatbce.smsfilter.utils.SubscriptionInfoWrapper;
import ua.pp.formatbce.smsfilter.utils.Utils;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

import static ua.pp.formatbce.smsfilter.utils.ViewUtils.refreshThreadsList;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public class App extends MultiDexApplication {

	// Channel ids registered in createNotificationChannels. The primary channel has high
	// importance and the blocked one low importance. The sending-failure notification posts to the
	// primary channel.
	public static final String PRIMARY_NOTIFICATION_CHANNEL = "primary_channel";
	public static final String BLOCKED_NOTIFICATION_CHANNEL = "blocked_channel";

	private static final EventBus EVENT_BUS = EventBus.getDefault();
	// Messages per contact, each list kept newest first by processSMS. A contact's key is removed
	// once a delete empties its list.
	private final Map<Contact.SingleNum, List<SMSMessage>> mMessages = new HashMap<>();
	// Filled in initData on API 22 and up, only while the list is empty. Its order decides which
	// SIM getDefaultSim falls back to.
	private final List<SubscriptionInfoWrapper> mSIMs = new ArrayList<>();
	// Lock for mMessages, taken by the loading, summary, delete, recheck, counting and SIM-lookup
	// paths.
	private static final Object SYNC = new Object();
	// Held by a count from its start to its post, so the counts posted last are the newest.
	private static final Object COUNTING = new Object();
	// Created on the first contacts-loaded event and null before that. While it is null,
	// updateCounters counts no rules.
	private RulesManager mRulesManager;
	// Non-null while the first SMS load runs. isLoadingSms reports this, and readSMSData starts a
	// load only when it is null and no messages are held.
	private Subscription mSmsSubscription;
	// Prefixes for the per-message broadcast actions. A random UUID is added to each one.
	private static final String SENT = "sent";
	private static final String DELIVERED = "delivered";
	// Copied from the hide_blocked preference in initData and in onHideBlockedChanged. When true,
	// blocked messages are left out of the blocked counters.
	private boolean hideBlocked;

	@Override
	public void onCreate() {
		super.onCreate();

		// Sugar ORM is set up before the schema thread opens its database.
		SugarContext.init(this);
		createNotificationChannels();
		// The schema is created off the main thread. Any failure is swallowed, so start-up goes
		// on.
		new Thread(() -> {
			try {
				SchemaGenerator schemaGenerator = new SchemaGenerator(App.this);
				SQLiteDatabase db = new SugarDb(App.this).getDB();
				schemaGenerator.createDatabase(db);
			} catch (Throwable ignored) { }
		}).start();

		Icon.initSymbolsMap(this);

		// Registration lets the subscriber methods below run, including the sticky handlers for
		// events posted before this point.
		EVENT_BUS.register(this);
	}

	private void createNotificationChannels() {
		// Notification channels exist only on API 26 and up, so older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				NotificationChannel primaryNotificationChannel =
						new NotificationChannel(PRIMARY_NOTIFICATION_CHANNEL, getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_HIGH);
				NotificationChannel blockedNotificationChannel =
						new NotificationChannel(BLOCKED_NOTIFICATION_CHANNEL, getString(R.string.blocked_notification_channel_id), NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(primaryNotificationChannel);
				notificationManager.createNotificationChannel(blockedNotificationChannel);
			}
		}
	}

	// Opens the permissions screen and loads nothing when the app is not the default SMS app or
	// lacks a permission. Otherwise it reads hide_blocked, asks for contacts (the contacts-loaded
	// event starts the SMS load), arms the empty-load timer and fills the SIM list.
	public void initData() {
		if (Utils.isNotDefaultSmsApp(this) || Utils.hasNonGrantedPermissions(this)) {
			Intent intent = new Intent(this, PermissionsRequestActivity.class);
			// NEW_TASK is required because this starts an activity from the Application context,
			// outside any task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}

		hideBlocked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_blocked", false);

		ContactDataCollector.requestContacts(getContentResolver());
		scheduleErrorTimer();

		// The isEmpty check stops repeated calls, such as the one for each received message, from
		// adding the same SIMs again.
		if (mSIMs.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			List<SubscriptionInfo> subscriptionInfoList = Utils.getCarriersInformation(this);
			if (subscriptionInfoList != null) {
				for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
					mSIMs.add(new SubscriptionInfoWrapper(subscriptionInfo));
				}
			}
		}
	}

	private void scheduleErrorTimer() {
		// Reports to Crashlytics if no messages have been loaded after five seconds.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (mMessages.isEmpty()) {
					Crashlytics.logException(new Exception("EMPTY MESSAGES!"));
				}
			}
		}, 5000);
	}

	// Streams every stored SMS through the rules and files each checked one through onNewMessage.
	// If a load is running or messages are already held, it only recounts, so a repeated contacts
	// event does not load twice.
	private void readSMSData(@NonNull final RulesManager rulesManager) {
		if (mSmsSubscription == null && mMessages.isEmpty()) {
			// The error callback passes the throwable and the completion callback passes null, so
			// both end in onSmsDone.
			mSmsSubscription = DBUtils.querySMS(getContentResolver()).subscribe(message -> rulesManager.check(message, null, this::onNewMessage), this::onSmsDone, () -> onSmsDone(null));
		} else {
			updateCounters();
		}
	}

	private void onNewMessage(SMSMessage message) {
		synchronized (SYNC) {
			processSMS(message);
		}
	}

	// Files the message under its contact, replacing an equal stored message. It then posts a
	// blocked or normal new-message event built from a one-message summary.
	private void processSMS(SMSMessage message) {
		Contact.SingleNum contact = ContactDataCollector.findContact(message);
		List<SMSMessage> messages = mMessages.get(contact);

		if (messages == null) {
			messages = new ArrayList<>();
			mMessages.put(contact, messages);
		}
		// indexOf relies on SMSMessage.equals, so an updated copy of a held message replaces it
		// instead of adding a duplicate.
		int ind = messages.indexOf(message);
		if (ind != -1) {
			SMSMessage oldMessage = messages.get(ind);
			messages.remove(oldMessage);
			// A copy with no id takes the id of the message it replaces.
			if (message.getId() == null) {
				String oldId = oldMessage.getId();
				if (oldId != null) {
					message = message.withId(oldId);
				}
			}
		}
		messages.add(message);
		// Sorting newest first after every insert keeps index 0 as the latest message, which
		// isFirst and the summaries depend on.
		Collections.sort(messages, SMSMessage.DATE_DESC);

		ContactSummary summary = new ContactSummary(contact);
		summary.setLastSms(message);
		summary.setUnread(!message.isRead());

		// True when this message is now the contact's latest, such as a new incoming SMS. An older
		// message filed later gives false.
		boolean isFirst = messages.indexOf(message) == 0;
		// The event is posted only when some screen subscribes to that event type.
		if (EVENT_BUS.hasSubscriberForEvent(message.isBlocked() ? EventNewBlockedMessage.class : EventNewMessage.class)) {
			EVENT_BUS.post(message.isBlocked() ? new EventNewBlockedMessage(summary, isFirst) : new EventNewMessage(summary, isFirst));
		}
	}

	// Ends the first load. Clearing the subscription makes isLoadingSms false. Any error is
	// printed, then the counters and the thread list refresh.
	private void onSmsDone(Throwable throwable) {
		if (mSmsSubscription != null) {
			mSmsSubscription.unsubscribe();
			mSmsSubscription = null;
		}
		if (throwable != null) { throwable.printStackTrace(); }
		updateCounters();
		refreshThreadsList();
	}

	public boolean isLoadingSms() {
		return mSmsSubscription != null;
	}

	// On a new thread, builds one summary per contact from the messages that pass the flags
	// filter: the newest such message and whether any of them is unread. Contacts with no matching
	// message are left out. The callback runs on that worker thread after the lock is released.
	public void subscribeOnContactsSummary(final int flags, final @NonNull Action1<List<ContactSummary>> callback) {
		new Thread(() -> {
			final List<ContactSummary> summaries = new ArrayList<>();
			synchronized (SYNC) {
				for (Contact.SingleNum contact : mMessages.keySet()) {
					List<SMSMessage> msgs = mMessages.get(contact);
					if (msgs != null) {
						List<SMSMessage> messages = Utils.filter(msgs, flags);

						// Sorting makes index 0 the newest message whatever order the filter
						// returns.
						Collections.sort(messages, SMSMessage.DATE_DESC);

						boolean hasUnreadMsg = false;
						for (SMSMessage msg : messages) {
							if (!msg.isRead()) {
								hasUnreadMsg = true;
								break;
							}
						}

						SMSMessage lastMsg = messages.isEmpty() ? null : messages.get(0);
						if (lastMsg != null) {
							ContactSummary summary = new ContactSummary(contact);
							summary.setLastSms(lastMsg);
							summary.setUnread(hasUnreadMsg);
							summaries.add(summary);
						}
					}
				}
			}
			callback.call(summaries);
		}).start();
	}

	@NonNull
	public List<SMSMessage> getMessagesFor(Contact.SingleNum contact, int flags) {
		final List<SMSMessage> list;
		synchronized (SYNC) {
			list = contact == null ? new ArrayList<>() : Utils.filter(mMessages.get(contact), flags);
		}
		return list;
	}

	// Writes the message to the provider first, then checks the saved copy against the rules
	// before filing it and recounting. Nothing is filed when the save callback gives null. It
	// needs mRulesManager, which exists only after the contacts-loaded event.
	public void onNewMessageWithSave(final boolean notify, SMSMessage message) {
		DBUtils.saveSMS(notify, getContentResolver(), message, msg -> {
			if (msg != null) {
				mRulesManager.check(msg, null, aBoolean -> {
					onNewMessage(msg);
					updateCounters();
				});
			}
		});
	}

	// Both paths end in the shared callback, which recounts, refreshes the list and posts the
	// affected messages.
	public void deleteMessages(List<SMSMessage> messages, int currentFilter, boolean isFromOptionsMenu) {
		Action1<List<SMSMessage>> callback = list -> {
			updateCounters();
			refreshThreadsList();
			if (EVENT_BUS.hasSubscriberForEvent(EventMessagesDeleted.class)) {
				EVENT_BUS.post(new EventMessagesDeleted(list));
			}
		};

		// Messages are deleted for good from the trash filter or from the options menu, otherwise only trashed
		if (currentFilter == Rule.MODE_TRASHED || isFromOptionsMenu) {
			// The provider reports which messages it removed, and only those leave the map.
			// Nothing is posted when that list is empty.
			DBUtils.deleteMessages(getContentResolver(), messages, list -> {
				if (list.size() > 0) {
					synchronized (SYNC) {
						for (SMSMessage message : list) {
							Contact.SingleNum contact = ContactDataCollector.findContact(message);
							List<SMSMessage> contactMessages = mMessages.get(contact);
							contactMessages.remove(message);
							// Dropping a contact whose list is empty keeps threads with no
							// messages out of the summaries.
							if (contactMessages.isEmpty()) {
								mMessages.remove(contact);
							}
						}
					}
					callback.call(list);
				}
			});
		} else {
			// Trashing only sets the flag on the given objects. After that, updateCounters counts
			// them as trash instead of inbox or blocked.
			for (SMSMessage message : messages) {
				message.setTrashed(true);
			}
			callback.call(messages);
		}
	}

	public void recheckRules(@Nullable final Update updateInfo, @NonNull final RulesManager rulesManager) {
		synchronized (SYNC) {
			//Store all messages in temporary list. When all messages are checked, the list becomes empty.
			final List<SMSMessage> nonCheckedMsgs = new ArrayList<>();
			for (List<SMSMessage> msgs : mMessages.values()) {
				nonCheckedMsgs.addAll(msgs);
			}

			// Each callback removes its message from the pending copy, and removing the last one
			// refreshes the counters and list once. With no messages held, no callback runs and
			// nothing refreshes.
			for (List<SMSMessage> msgs : mMessages.values()) {
				for (SMSMessage msg : msgs) {
					rulesManager.check(msg, updateInfo, message -> {
						nonCheckedMsgs.remove(message);
						if (nonCheckedMsgs.isEmpty()) {
							updateCounters();
							refreshThreadsList();
						}
					});
				}
			}
		}
	}

	@NonNull
	public List<SubscriptionInfoWrapper> getSIMs() {
		return mSIMs;
	}

	@Nullable
	public SubscriptionInfoWrapper getDefaultSim(@NonNull Contact.SingleNum contact) {
		int simsCount = mSIMs.size();
		switch (simsCount) {
			case 0:
				return null; // No SIM card installed
			case 1:
				return mSIMs.get(0); // Single SIM card installed
			default: {
				SubscriptionInfoWrapper result = null;
				// An Unknown contact is looked up again by its main number, because the messages
				// may be filed under the contact that number resolves to.
				if (contact instanceof Contact.Unknown) {
					contact = ContactDataCollector.findContact(contact.getMainNumber());
				}
				synchronized (SYNC) {
					List<SMSMessage> messages = mMessages.get(contact);
					if (messages != null && !messages.isEmpty()) {
						// The sort is in place, so the first In found is the latest one received.
						// For example, if that message came in on subscription 2, the SIM with id
						// 2 is returned. If getSim finds no match, the first SIM is returned.
						Collections.sort(messages, SMSMessage.DATE_DESC);
						for (SMSMessage msg : messages) {
							if (msg instanceof SMSMessage.In) {
								result = getSim(msg.getSubscriptionId());
								break;
							}
						}
					}
				}
				return result == null ? mSIMs.get(0) : result;
			}
		}
	}

	@Nullable
	public SubscriptionInfoWrapper getSim(int sub) {
		if (mSIMs.isEmpty() || sub < 0) {
			return null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			for (SubscriptionInfoWrapper simInfo : mSIMs) {
				if (simInfo.getSubscriptionId() == sub) {
					return simInfo;
				}
			}
		}

		return null;
	}

	@Override
	public void onTerminate() {
		EVENT_BUS.unregister(this);

		if (mSmsSubscription != null) {
			mSmsSubscription.unsubscribe();
			mSmsSubscription = null;
		}

		mMessages.clear();
		mSIMs.clear();
		ContactDataCollector.clear();
		SugarContext.terminate();

		super.onTerminate();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventMessageReceived event) {
		initData();
		onNewMessage(event.getCheckedMessage());
		updateCounters();
		refreshThreadsList();
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
	public void onContactsDone(EventContactsLoaded event) {
		// Load all SMS
		if (mRulesManager == null) {
			mRulesManager = RulesManager.getInstance(this);
		}
		readSMSData(mRulesManager);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageReadByDismiss(EventMessageRead event) {
		String id = event.getMsgId();
		for (List<SMSMessage> messages : mMessages.values()) {
			for (SMSMessage message : messages) {
				if (id.equals(message.getId())) {
					message.setRead(true);
					onNewMessageWithSave(false, message);
					return;
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
	public void shouldUpdateCounters(EventShouldUpdateCounters event) {
		updateCounters();
	}

	// Trashed messages count only as trash, blocked ones only as blocked (and not at all while
	// hideBlocked is set), and the rest as inbox. Starred is counted on its own. For example, a
	// starred, trashed and unread message adds one to starred and one to trashed only. Null rules
	// are skipped.
	private void updateCounters() {
		new Thread(() -> {
			synchronized (COUNTING) {
				int inboxTotal = 0;
				int inboxUnread = 0;
				int unreadBlocked = 0;
				int totalBlocked = 0;
				int starredNum = 0;
				int trashedNum = 0;

				synchronized (SYNC) {
					for (List<SMSMessage> msgs : mMessages.values()) {
						for (SMSMessage msg : msgs) {
							if (msg.isStarred()) {
								starredNum += 1;
							}
							if (msg.isTrashed()) {
								trashedNum += 1;
							} else if (msg.isBlocked()) {
								if (!hideBlocked) {
									totalBlocked += 1;
									if (!msg.isRead()) {
										unreadBlocked += 1;
									}
								}
							} else {
								inboxTotal += 1;
								if (!msg.isRead()) {
									inboxUnread += 1;
								}
							}
						}
					}
				}

				int activeRules = 0;
				int disabledRules = 0;

				if (mRulesManager != null) {
					for (Rule rule : mRulesManager.getRules()) {
						if (rule != null) {
							if (rule.isEnabled()) {
								activeRules += 1;
							} else {
								disabledRules += 1;
							}
						}
					}
				}

				if (EVENT_BUS.hasSubscriberForEvent(EventCountersUpdated.class)) {
					EVENT_BUS.post(new EventCountersUpdated(
							inboxTotal, inboxUnread, totalBlocked, unreadBlocked, starredNum, trashedNum, activeRules, disabledRules
					));
				}

				// The badge shows only the unread inbox count.
				Utils.updateBadge(App.this, inboxUnread);
			}
		}).start();
	}

	// Each call registers a receiver for an action of its own, so it hears only its own message's
	// result, and it unregisters itself on that broadcast. RESULT_OK gives STATUS_PENDING. The
	// four listed errors give STATUS_FAILED, which also raises the failure notification. Any other
	// result code leaves the status at STATUS_NONE.
	public PendingIntent getSentPI(final @NonNull String number, final @NonNull String text, int subscriptionId) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unregisterReceiver(this);
				int status = Telephony.Sms.STATUS_NONE;
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						status = Telephony.Sms.STATUS_PENDING;
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						status = Telephony.Sms.STATUS_FAILED;
						break;
				}
				// The status is recorded by saving a new Out message through onNewMessageWithSave.
				SMSMessage.Out message = new SMSMessage.Out(number, text, new Date(), status, subscriptionId);
				onNewMessageWithSave(false, message);
				if (status == Telephony.Sms.STATUS_FAILED) {
					notifyOnSendingFailed(message);
				}
			}
		};

		String action = SENT + UUID.randomUUID();
		registerReceiver(receiver, new IntentFilter(action));
		// Every sent intent uses request code 0, so only the unique action keeps them apart.
		return PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Posts a sending-failure notification whose tap opens the thread for the number.
	private void notifyOnSendingFailed(SMSMessage.Out message) {
		Contact.SingleNum contact = ContactDataCollector.findContact(message);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String notificationRingtoneUri = preferences.getString("notify_ring", null);
		Uri notificationRingtone = null;
		// An unset preference uses the system default sound, an empty string gives no sound
		// (null), and any other value is parsed as a URI.
		if (notificationRingtoneUri == null) {
			notificationRingtone = Settings.System.DEFAULT_NOTIFICATION_URI;
		} else if (!notificationRingtoneUri.isEmpty()) {
			notificationRingtone = Uri.parse(notificationRingtoneUri);
		}

		final String contactId = message.getNumber();
		// The id comes from the number's hash, so a later failure to the same number replaces the
		// earlier notification. It is also the request code, so each number keeps its own extras.
		final int id = contactId.hashCode();

		Intent openThreadIntent = new Intent(this, MainActivity.class);
		openThreadIntent.putExtra(MainActivity.PARAM_CONTACT, contactId);
		openThreadIntent.putExtra(MainActivity.PARAM_BLOCKED, message.isBlocked());
		openThreadIntent.setAction(MainActivity.ACTION_OPEN_MESSAGE);
		PendingIntent openThreadPI = PendingIntent.getActivity(this, id, openThreadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.sending_failed))
				.setLargeIcon(ViewUtils.getContactIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_person), this, contact))
				.setSmallIcon(R.drawable.ic_status_failed)
				.setContentText(contact.getName())
				.setAutoCancel(true)
				.setContentIntent(openThreadPI);
		/* Vibrate if needed */
		if (preferences.getBoolean("notify_vibrate", true)) {
			// Alternating off and on times in milliseconds, starting with a 500 ms wait.
			builder.setVibrate(new long[]{500, 500, 500, 500, 500});
		}

		// The light color defaults to 0x00FFFFFF when notify_color is unset, and it blinks 500 ms
		// on, 500 ms off.
		builder.setSound(notificationRingtone).setLights(preferences.getInt("notify_color", 0x00FFFFFF), 500, 500);

		NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifier != null) {
			notifier.notify(id, builder.build());
		}
	}

	// The request code is the number's hash, and each call's action is its own, so each message
	// gets its own PendingIntent and receiver. A Toast is shown only when no screen listens for
	// EventMessageDelivered.
	public PendingIntent getDeliveredPI(final @NonNull String number, final @NonNull String text, int subscriptionId) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unregisterReceiver(this);
				// Delivery is recorded by saving a new Out message with STATUS_COMPLETE.
				SMSMessage message = new SMSMessage.Out(number, text, new Date(), Telephony.Sms.STATUS_COMPLETE, subscriptionId);
				onNewMessageWithSave(false, message);
				if (EVENT_BUS.hasSubscriberForEvent(EventMessageDelivered.class)) {
					EVENT_BUS.post(new EventMessageDelivered(number));
				} else {
					Toast.makeText(App.this, getString(R.string.msg_delivered) + " " + ContactDataCollector.findContact(number).getName(), Toast.LENGTH_SHORT).show();
				}
			}
		};

		String action = DELIVERED + UUID.randomUUID();
		registerReceiver(receiver, new IntentFilter(action));
		return PendingIntent.getBroadcast(this, number.hashCode(), new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Moves an Unknown contact's messages under another contact. The put replaces any list the
	// target contact already held.
	public void replaceContact(Contact.Unknown contact, Contact.SingleNum contactToReplaceWith) {
		if (mMessages.containsKey(contact)) {
			synchronized (SYNC) {
				mMessages.put(contactToReplaceWith, mMessages.remove(contact));
			}
			refreshThreadsList();
		}
	}

	// Collects the unread messages that pass the filter while holding the lock, then marks and
	// saves each one after the lock is released, and refreshes the list only if any were found.
	public void markAllAsRead(int filterFlags) {
		new Thread(() -> {
			final List<SMSMessage> unreadMessages = new ArrayList<>();
			synchronized (SYNC) {
				for (Contact.SingleNum contact : mMessages.keySet()) {
					List<SMSMessage> msgs = mMessages.get(contact);
					if (msgs != null && !msgs.isEmpty()) {
						List<SMSMessage> messages = Utils.filter(msgs, filterFlags);
						Collections.sort(messages, SMSMessage.DATE_DESC);
						for (SMSMessage msg : messages) {
							if (!msg.isRead()) {
								unreadMessages.add(msg);
							}
						}
					}
				}
			}
			if (!unreadMessages.isEmpty()) {
				for (SMSMessage message : unreadMessages) {
					message.setRead(true);
					onNewMessageWithSave(false, message);
				}
				refreshThreadsList();
			}
		}).start();
	}

	// Updates the in-memory flag only. The counters are recomputed on a new thread.
	public void onHideBlockedChanged(boolean hideBlockedMessages) {
		this.hideBlocked = hideBlockedMessages;
		updateCounters();
	}
}
