package ua.pp.formatbce.smsfilter.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.App;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.model.SMSMessage;

public class Utils {

    public static final String EXTRA_VOICE_REPLY = "extra_reply";
    public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";
    public static final String EXTRA_MESSAGE_ID = "extra_message_id";
    public static final String KEY_UNREAD = "key_unread";
    private static final String[] REQUIRED_DANGEROUS_PERMISSIONS = {
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.RECEIVE_MMS,
            android.Manifest.permission.SEND_SMS
    };

    /**
     * True when no default SMS app is set (a null package) or when another package holds that
     * role.
     */
    public static boolean isNotDefaultSmsApp(@NonNull Context context) {
        String currentPackageName = context.getPackageName();
        String defSMSApp = Telephony.Sms.getDefaultSmsPackage(context);

        return defSMSApp == null || !defSMSApp.equals(currentPackageName);
    }

    /**
     * Stops at the first permission that is not granted. Use getNonGrantedPermissions to get the
     * full list.
     */
    public static boolean hasNonGrantedPermissions(@NonNull Context context) {
        for (String permission : REQUIRED_DANGEROUS_PERMISSIONS) {
            int grant = ContextCompat.checkSelfPermission(context, permission);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String[] getNonGrantedPermissions(@NonNull Context context) {
        Set<String> missingPermissions = new HashSet<>();
        for (String permission : REQUIRED_DANGEROUS_PERMISSIONS) {
            int grant = ContextCompat.checkSelfPermission(context, permission);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.isEmpty()) {
            return null;
        } else {
            return missingPermissions.toArray(new String[missingPermissions.size()]);
        }
    }

    public static void updateBadge(Context context, int count) {
        // The count is stored first, so KEY_UNREAD stays current even when the launcher badge
        // cannot be set.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(KEY_UNREAD, count).apply();
        try {
            // applyCountOrThrow throws on launchers without badge support. The failure is only
            // logged, so the caller continues.
            ShortcutBadger.applyCountOrThrow(context, count);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //Возвращает true, если смс было успешно отправлено
    public static boolean sendSMS(@NonNull Context context, @Nullable View view, @NonNull String msg,
                                @NonNull String phoneNo, @Nullable SubscriptionInfoWrapper subInfo) {
        // An unreachable number skips sending and shows the reason. True means the text was handed
        // to SmsManager and saved as outgoing without an exception; the radio's result arrives
        // later through sentPI. Errors appear as a snackbar when a view is given, otherwise as a
        // toast.
        if (StringUtils.isRecipientReachable(phoneNo)) {
            try {
                // -1 means no subscription was chosen. The same id is passed to both pending
                // intents and stored with the saved message.
                int subId = subInfo == null ? -1 : subInfo.getSubscriptionId();
                SmsManager smsManager;
                // getSmsManagerForSubscriptionId exists only from API 22, so earlier devices
                // always send through the default SIM.
                if (Build.VERSION.SDK_INT >= 22) {
                    if (subId < 0) {
                        smsManager = SmsManager.getDefault();
                    } else {
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(subInfo.getSubscriptionId());
                    }
                } else {
                    smsManager = SmsManager.getDefault();
                }
                // divideMessage splits text that does not fit in one SMS. A single part goes
                // through the plain send call.
                ArrayList<String> parts = smsManager.divideMessage(msg);
                //Intent to send when SMS has been sent
                App app = (App) context.getApplicationContext();
                PendingIntent sentPI = app.getSentPI(phoneNo, msg, subId);
                //Check settings
                boolean doReport = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("delivery_report", true);
                PendingIntent deliveryPI = doReport ? app.getDeliveredPI(phoneNo, msg, subId) : null;

                if (parts.size() == 1) {
                    smsManager.sendTextMessage(phoneNo, null, parts.get(0), sentPI, deliveryPI);
                } else {
                    ArrayList<PendingIntent> sentPIList = new ArrayList<>(Collections.singletonList(sentPI));
                    ArrayList<PendingIntent> deliveryPIList = deliveryPI != null ?
                            new ArrayList<>(Collections.singletonList(deliveryPI)) : null;
                    smsManager.sendMultipartTextMessage(phoneNo, null, parts, sentPIList, deliveryPIList);
                }
                // The outgoing message is saved right after submission, before sentPI reports
                // whether the send succeeded.
                app.onNewMessageWithSave(true, new SMSMessage.Out(phoneNo, msg, new Date(),
                        Telephony.Sms.STATUS_NONE, subId));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                String toastMsg = context.getString(R.string.cannot_send_to) + " " +
                        phoneNo + ":\n" + e.getMessage();
                if (view != null) {
                    ViewUtils.snackBar(view, toastMsg);
                } else {
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            String toastMsg = context.getString(R.string.cannot_send_to) + " " +
                    phoneNo + ":\n" + context.getString(R.string.unreachable_num);
            if (view != null) {
                ViewUtils.snackBar(view, toastMsg);
            } else {
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    //Возвращает правила с тем же фильтром в режиме MODE_DENY (если фильтр не по умолчанию),
    //в конце списка всегда добавляется null
    @NonNull
    public static List<Rule> findSimilarRules(Context context, @NonNull Rule.Filter extra) {
        List<Rule> res = new ArrayList<>();

        // For a default filter no rules are collected, and only the trailing null is returned.
        if (!extra.isDefault()) {
            RulesManager manager = RulesManager.getInstance(context);
            for (Rule r : manager.getRules()) {
                // Filters are compared by reference, and only rules in MODE_DENY count.
                if (r.getFilter() == extra && r.getMode() == Rule.MODE_DENY) {
                    res.add(r);
                }
            }
        }
        // The trailing null is always added, so the list is never empty and callers must handle a
        // null element.
        res.add(null);
        return res;
    }

    // Resolves a content:// or file:// uri to a file system path
    @Nullable
    public static String getFilePath(Context context, Uri uri) {
        // A content URI is resolved by querying the DATA column. A missing column, an empty result
        // or a query error all yield null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI carries the path directly. Any other scheme returns null.
            return uri.getPath();
        }
        return null;
    }

    public static String getHumanReadableDate(Context context, long date) {
        Calendar c = Calendar.getInstance();
        Date originalDate = new Date(date);
        c.setTime(originalDate);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // A date in the future gives null. Otherwise the result names only the largest unit that
        // is not zero.
        if (originalDate.after(now.getTime())) return null;
        // Set when a unit was borrowed from the next larger one
        boolean yearCarried = false;
        boolean monthCarried = false;
        boolean dayCarried = false;
        // Each unit starts as the raw difference of its calendar field and can be negative. A
        // negative lower unit is corrected by borrowing one of the next larger unit.
        int year = now.get(Calendar.YEAR) - c.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - c.get(Calendar.MONTH);
        int day = now.get(Calendar.DATE) - c.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE) - c.get(Calendar.MINUTE);
        if (year > 0) {
            // Example: date Dec 20, now Jan 10 of the next year. year is 1 and month is -11, so
            // month becomes 1 and the result is "1 month ago".
            if (month >= 0 || year > 1) {
                return context.getString(R.string.over_year_ago);
            }
            month += 12;
            yearCarried = true;
        }
        if (month > 0) {
            if (day >= 0 || yearCarried || month > 1) {
                return timePhrase(context, NumericalWords.MONTH, month);
            }
            // Borrowed days use the length of the date's own month. Example: date Feb 28 12:00,
            // now Mar 2 10:00 in a non-leap year gives day = -26 + 28 = 2, so "2 days ago".
            day += c.getActualMaximum(Calendar.DAY_OF_MONTH);
            monthCarried = true;
        }
        if (day > 0) {
            if (hour >= 0 || monthCarried || day > 1) {
                if (day == 1) {
                    return context.getString(R.string.yesterday);
                }
                // Seven or more days are reported in whole weeks, e.g. 15 days gives 2 weeks.
                int weeks = day / 7;
                if (weeks > 0) {
                    return timePhrase(context, NumericalWords.WEEK, weeks);
                }
                return timePhrase(context, NumericalWords.DAY, day);
            }
            // Example: day 1 with hour -2 becomes 22 hours.
            hour += 24;
            dayCarried = true;
        }
        if (hour > 0) {
            if (minute >= 0 || dayCarried || hour > 1) {
                return timePhrase(context, NumericalWords.HOUR, hour);
            }
            // Example: hour 1 with minute -50 becomes 10 minutes.
            minute += 60;
        }
        if (minute > 0) {
            return timePhrase(context, NumericalWords.MINUTE, minute);
        }
        // Reached when every difference is zero, i.e. within the same minute.
        return context.getString(R.string.just_now);
    }

    /**
     * Fills time_phrase_format with the number, the unit word in the plural form chosen for that
     * number, and the "ago" string.
     */
    private static String timePhrase(Context context, NumericalWords property, int value) {
        return context.getString(R.string.time_phrase_format,
                value, context.getString(property.getProperResource(value)), context.getString(R.string.ago));
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static List<SubscriptionInfo> getCarriersInformation(@NonNull Context context) {
        // Returns null without READ_PHONE_STATE or without a SubscriptionManager. The manager's
        // list can also be null.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        SubscriptionManager manager = SubscriptionManager.from(context);
        if (manager == null) {
            return null;
        } else {
            List<SubscriptionInfo> subInfo = manager.getActiveSubscriptionInfoList();
            if (subInfo != null) {
                // Sorted in place by SIM slot, so the lowest slot comes first.
                Collections.sort(subInfo, (o1, o2) -> o1.getSimSlotIndex() - o2.getSimSlotIndex());
            }
            return subInfo;
        }
    }

    // Returns a new list with the messages matching the given folder filter
    @NonNull
    public static List<SMSMessage> filter(@Nullable Collection<SMSMessage> collection,
                                          int filter) {
        // Folder codes: MODE_ALLOW drops trashed and blocked, MODE_DENY keeps blocked but not
        // trashed, MODE_TRASHED keeps only trashed, MODE_STARRED keeps starred including trashed,
        // and any other code keeps everything. A null collection gives an empty list, and input
        // order is preserved.
        List<SMSMessage> res = new ArrayList<>();
        if (collection != null) {
            for (SMSMessage sms : collection) {
                boolean add = true;
                switch (filter) {
                    case Rule.MODE_ALLOW: {
                        if (sms.isTrashed() || sms.isBlocked()) {
                            add = false;
                        }
                        break;
                    }
                    case Rule.MODE_DENY: {
                        if (sms.isTrashed() || !sms.isBlocked()) {
                            add = false;
                        }
                        break;
                    }
                    case Rule.MODE_TRASHED: {
                        add = sms.isTrashed();
                        break;
                    }
                    case Rule.MODE_STARRED: {
                        add = sms.isStarred();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (add) res.add(sms);
            }
        }
        return res;
    }

    /**
     * Unit words in three plural forms; getProperResource picks one by number.
     */
    public enum NumericalWords {
        MONTH(R.string.month_1, R.string.month_234, R.string.month_56789),
        WEEK(R.string.week_1, R.string.week_234, R.string.week_56789),
        DAY(R.string.day_1, R.string.day_234, R.string.day_56789),
        HOUR(R.string.hour_1, R.string.hour_234, R.string.hour_56789),
        MINUTE(R.string.minute_1, R.string.minute_234, R.string.minute_56789);

        private final int resourceOne;
        private final int resourceTwoToFour;
        private final int resourceMany;

        NumericalWords(@StringRes int oneRes, @StringRes int twoToFourRes, @StringRes int manyRes) {
            this.resourceOne = oneRes;
            this.resourceTwoToFour = twoToFourRes;
            this.resourceMany = manyRes;
        }

        public int getProperResource(int amount) {
            // Picks the plural form of the word used with the given number
            int lastDigit = amount > 5 && amount < 20 ? 5 : amount;
            while (lastDigit > 10) {
                lastDigit = lastDigit % 10;
            }
            if (lastDigit == 1) {
                return resourceOne;
            } else if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4) {
                return resourceTwoToFour;
            } else {
                return resourceMany;
            }
        }
    }
}
