/*
 * Receives an incoming SMS broadcast's data, rebuilds the full message from its parts and saves
 * it. It then waits for contact data before the rules check, posts the checked message to any
 * listener and shows a notification. The mMessage field carries the saved message from
 * onHandleWork to onContactsDone. The service must register on EventBus before requesting
 * contacts. The subscription is sticky, so an EventContactsLoaded that was already posted as
 * sticky is delivered as soon as the service registers.
 */
package ua.pp.formatbce.smsfilter.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageReceived;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.BlockedInfo;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.utils.ContactDataCollector;
import ua.pp.formatbce.smsfilter.utils.DBUtils;
import ua.pp.formatbce.smsfilter.utils.StringUtils;
import ua.pp.formatbce.smsfilter.utils.Utils;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class MessageIntentService extends JobIntentService {

    /**
     * Set by the save callback in onHandleWork and read by onContactsDone. It is cleared after the
     * rules check, so a later contacts event finds null and does nothing.
     */
    private SMSMessage mMessage;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {
                // "pdus" holds the raw parts of one SMS that may span several parts. Each part is
                // decoded in turn and its body appended, so the text comes out in part order.
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj != null) {
                    StringBuilder body = new StringBuilder();
                    String number = null;
                    for (Object pdu : pdusObj) {
                        SmsMessage message;
                        // From Android M the format must be named, here "3gpp"; older versions
                        // only have the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            message = SmsMessage.createFromPdu((byte[]) pdu, "3gpp");
                        } else {
                            message = SmsMessage.createFromPdu((byte[]) pdu);
                        }
                        String num = message.getDisplayOriginatingAddress();
                        // The sender comes from the first part that has an address; addresses on
                        // later parts are ignored.
                        if (number == null && num != null) {
                            number = StringUtils.formatNumber(num);
                        }
                        body.append(message.getMessageBody());
                    }
                    // If no part had a sender, nothing is saved and no notification is shown.
                    if (number != null) {
                        // Defaults to -1 when the broadcast has no "subscription" extra.
                        int subscription = bundle.getInt("subscription", -1);
                        final SMSMessage newMessage = new SMSMessage.In(number, body.toString(), new Date(), false, subscription);
                        // The callback may get null, and then the unsaved newMessage is used.
                        // Registering comes before requesting contacts so the loaded event cannot
                        // arrive before anyone is listening.
                        DBUtils.saveSMS(true, getBaseContext().getContentResolver(), newMessage, msg -> {
                            mMessage = msg == null ? newMessage : msg;
                            EventBus.getDefault().register(MessageIntentService.this);
                            ContactDataCollector.requestContacts(getContentResolver());
                        });
                    }
                }
            } catch (Exception e) {
                // A bad cast or a decode failure ends up here: the error is printed and the
                // message is dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a background thread. Because the subscription is sticky, an earlier sticky
     * EventContactsLoaded is delivered immediately on register.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onContactsDone(EventContactsLoaded event) {
        // Unregistering first means each registration handles one contacts event.
        EventBus.getDefault().unregister(this);

        if (mMessage != null) {
            final Context context = MessageIntentService.this;
            // The check reports its result through the callback; msg is the checked message and
            // carries its blocked state.
            RulesManager.getInstance(context).check(mMessage, null, msg -> {
                if (msg.isBlocked()) {
                    // Only the time of blocking is recorded, one row per blocked message.
                    final BlockedInfo blockedInfo = new BlockedInfo();
                    blockedInfo.date = System.currentTimeMillis();
                    blockedInfo.save();
                    FirebaseAnalytics.getInstance(context)
                            .logEvent("message_blocked", null);
                }
                if (EventBus.getDefault().hasSubscriberForEvent(EventMessageReceived.class)) {
                    EventBus.getDefault().post(new EventMessageReceived(msg));
                }
                notifyUnread(msg);
                mMessage = null;
            });
        }
    }

    private void notifyUnread(SMSMessage sms) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isBlocked = sms.isBlocked();
        if (isBlocked && !sp.getBoolean("notify_blocked", false)) {
            return;
        }
        // The lookup relies on the contact data requested in onHandleWork; that is why the service
        // waited for EventContactsLoaded.
        Contact.SingleNum contact = ContactDataCollector.findContact(sms);
        Uri notifySound = null;
        // If there is no "notify_ring" preference, the system default sound is used. An empty
        // value leaves notifySound null, so there is no sound; any other value is parsed as a URI.
        String sound = sp.getString("notify_ring", null);
        if (sound == null) {
            notifySound = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else if (!sound.isEmpty()) {
            notifySound = Uri.parse(sound);
        }
        String number = sms.getNumber();
        // The number's hash is the notification id, so a newer message from the same number
        // replaces the older notification. It is also the request code of each PendingIntent below,
        // so the notifications of different numbers keep their own extras.
        int number_hash = number.hashCode();
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra(MainActivity.PARAM_CONTACT, number);
        open.putExtra(MainActivity.PARAM_BLOCKED, isBlocked);
        open.setAction(MainActivity.ACTION_OPEN_MESSAGE);
        // A PendingIntent made here marks the intent as this app's own; other apps cannot make one.
        open.putExtra(MainActivity.PARAM_TOKEN, PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and intent, so the newest message's data wins.
        PendingIntent openIntent = PendingIntent.getActivity(this, number_hash, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                isBlocked ? App.BLOCKED_NOTIFICATION_CHANNEL : App.PRIMARY_NOTIFICATION_CHANNEL)
                .setContentTitle(contact.getName())
                .setLargeIcon(
                        ViewUtils.getContactIcon(
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_person),
                                this, contact))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(sms.getText())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sms.getText()))
                .setContentIntent(openIntent);

        // With "read_on_dismiss" on, swiping the notification away sends the message id to
        // NotificationDismissReceiver.
        if (sp.getBoolean("read_on_dismiss", false)) {
            Intent dismiss = new Intent(this, NotificationDismissReceiver.class);
            dismiss.putExtra(Utils.EXTRA_MESSAGE_ID, sms.getId());
            PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), number_hash, dismiss, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(deleteIntent);
        }

        // The reply and block actions go only on this extender, so they appear on a paired
        // wearable and not as phone notification buttons.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        // Replies are offered only to numbers that can receive one. The action reuses openIntent
        // and offers the OK and No strings as quick choices.
        if (StringUtils.isRecipientReachable(number)) {
            String[] choices = new String[2];
            choices[0] = getString(R.string.ok);
            choices[1] = getString(R.string.no);

            String replyLabel = getString(R.string.reply);
            RemoteInput remoteInput = new RemoteInput.Builder(Utils.EXTRA_VOICE_REPLY)
                    .setLabel(replyLabel)
                    .setChoices(choices)
                    .build();

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_reply, replyLabel, openIntent)
                    .addRemoteInput(remoteInput)
                    .build();

            wearableExtender.addAction(action);
        }

        // Blocked messages get no vibration, sound, lights or block actions, only a quiet
        // notification on the blocked channel.
        if (!isBlocked) {
            if (sp.getBoolean("notify_vibrate", true)) {
                // The pattern alternates off and on times starting with a delay: wait 500 ms, buzz
                // 500 ms, wait, buzz, wait. That gives two buzzes.
                long pattern[] = {500, 500, 500, 500, 500};
                builder.setVibrate(pattern);
            }
            builder.setSound(notifySound)
                    .setLights(sp.getInt("notify_color", 0xffffff), 500, 500);

            Intent block = new Intent(this, MainActivity.class);
            block.putExtra(MainActivity.PARAM_CONTACT, number);
            block.setAction(MainActivity.ACTION_BLOCK_NUMBER);
            // This uses the same request code as openIntent, but the action differs. The intents
            // are therefore not equal, and each PendingIntent stays separate.
            PendingIntent blockIntent = PendingIntent.getActivity(this, number_hash, block, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionBlock = new NotificationCompat.Action.Builder(R.drawable.ic_person_block, getString(R.string.block_num), blockIntent).build();
            wearableExtender.addAction(actionBlock);

            // Blocking by contact is offered only for a known contact, and it is identified by
            // name rather than number.
            if (!(contact instanceof Contact.Unknown)) {
                Intent blockContact = new Intent(this, MainActivity.class);
                blockContact.putExtra(MainActivity.PARAM_CONTACT, contact.getName());
                blockContact.setAction(MainActivity.ACTION_BLOCK_CONTACT);
                PendingIntent blockContactIntent = PendingIntent.getActivity(this, number_hash, blockContact, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action actionBlockContact = new NotificationCompat.Action.Builder(R.drawable.ic_person_block, getString(R.string.block_contact), blockContactIntent).build();
                wearableExtender.addAction(actionBlockContact);
            }
        }

        builder.extend(wearableExtender);

        Notification notification = builder.build();

        if (!isBlocked) {
            // The stored unread count plus one is passed to Utils.updateBadge. ShortcutBadger also
            // attaches that count to the notification for launchers that read it from there.
            int unread = sp.getInt(Utils.KEY_UNREAD, 0);
            Utils.updateBadge(getApplicationContext(), ++unread);
            ShortcutBadger.applyNotification(getApplicationContext(), notification, unread);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system gives no NotificationManager, nothing is shown, but the badge has already
        // been updated.
        if (mNotificationManager != null) {
            mNotificationManager.notify(number_hash, notification);
        }
    }
}
