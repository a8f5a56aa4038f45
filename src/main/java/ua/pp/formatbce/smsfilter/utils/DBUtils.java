/*
 * Reads, saves and deletes SMS rows through a ContentResolver, and joins each message with locally
 * stored SimInfo, StarredInfo and TrashedInfo records keyed by the SMS id. Reads go through query,
 * which wraps a cursor in an Observable that runs on the io scheduler and delivers on the
 * computation scheduler. querySMS merges the inbox and sent streams into one stream ordered by
 * SMSMessage.DATE_DESC. saveSMS updates a known row, inserts a new one, or first looks the row up
 * by body and number and inserts only when that lookup finds nothing; each branch passes its
 * result through a step that may record a SimInfo before the caller's callback. deleteMessages
 * resolves missing ids the same way before deleting.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import ua.pp.formatbce.smsfilter.model.SMSMessage;
import ua.pp.formatbce.smsfilter.model.db.SimInfo;
import ua.pp.formatbce.smsfilter.model.db.StarredInfo;
import ua.pp.formatbce.smsfilter.model.db.TrashedInfo;

public class DBUtils {
    /**
     * Base for per-row URIs in deleteMessages; the id is appended directly after the trailing
     * slash.
     */
    private static final String SMS_URI = "content://sms/";

    /**
     * Mutable counter that anonymous callbacks can share, since captured locals must be
     * effectively final; saveSMS uses it to tell its completion and error handlers whether the
     * lookup already updated a row.
     */
    static final class IntHolder {
        private int value;
    }

    /**
     * Builds ContentValues from msg and picks one of three branches: a known id updates that row
     * on the calling thread, add with no id inserts a new row, and otherwise the row is looked up
     * by body and number asynchronously. The date is put only when add is true; the lookup branch
     * adds it later, and only if it ends up inserting.
     */
    public static void saveSMS(boolean add, @NonNull final ContentResolver resolver, @NonNull final SMSMessage msg,
                               @NonNull final Action1<SMSMessage> callback) {
        final ContentValues values = new ContentValues();
        values.put(Telephony.Sms.BODY, msg.getText());
        values.put(Telephony.Sms.ADDRESS, msg.getNumber());
        if(add) { values.put(Telephony.Sms.DATE, msg.getDate().getTime()); }
        // Outgoing messages carry a delivery status, incoming ones a read flag stored as 1 or 0.
        if(msg instanceof SMSMessage.Out) {
            values.put(Telephony.Sms.STATUS, ((SMSMessage.Out) msg).getRawStatus());
        } else {
            values.put(Telephony.Sms.READ, msg.isRead()? 1 : 0);
        }
        // The subscription column exists only from API 22; it stays in the values for inserts but
        // is removed before each update below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            values.put(Telephony.Sms.SUBSCRIPTION_ID, msg.getSubscriptionId());
        }

        final String id = msg.getId();
        final Uri uri = msg.getUri();
        final IntHolder updated = new IntHolder();
        // Wraps the caller's callback: for a non-null result with an id, stores a SimInfo holding
        // its subscription id unless one already exists for that id, then passes the result on. A
        // null result means the update matched no row or the insert returned no URI.
        final Action1<SMSMessage> processSimInfo = new Action1<SMSMessage>() {
            @Override
            public void call(SMSMessage sms) {
                if(sms != null && sms.getId() != null && SimInfo.findFor(sms.getId()).isEmpty()) {
                    new SimInfo(sms.getId(), sms.getSubscriptionId()).save();
                }
                callback.call(sms);
            }
        };
        if(id != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                values.remove(Telephony.Sms.SUBSCRIPTION_ID);
            }
            // res counts the matched rows, so 0 reports null to the callback.
            int res = resolver.update(uri, values, BaseColumns._ID + "=?", new String[] { id });
            processSimInfo.call(res > 0 ? msg : null);
        } else if(add) {
            Uri uriId = resolver.insert(uri, values);
            SMSMessage result = null;
            if(uriId != null) {
                // The new row's id is taken from the last path segment of the URI the insert
                // returns.
                result = msg.withId(uriId.getLastPathSegment());
            }
            processSimInfo.call(result);
        } else {
            // querySMSId emits at most one id through first(); when no row matches, first()
            // signals an error instead of completing, and that error is what routes an unknown
            // message to insertion. After an onNext the counter is 1, so the completion action
            // does not insert a second row.
            querySMSId(resolver, msg).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
                @Override
                public void call(String newId) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        values.remove(Telephony.Sms.SUBSCRIPTION_ID);
                    }
                    int res = resolver.update(uri, values, BaseColumns._ID + "=?", new String[] {newId});
                    processSimInfo.call(res > 0 ? msg.withId(newId) : null);
                    // Marks that a row was found, so that SaveSmsAction, run on completion, skips
                    // inserting.
                    updated.value++;
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Reached when no row matched the body and number, or when the query failed;
                    // the counter is still 0 here, so a new row is inserted.
                    insertIfMissing(updated, resolver, uri, values, processSimInfo, msg);
                }
            }, new SaveSmsAction(updated, resolver, uri, values, processSimInfo, msg));
        }
    }

    /**
     * Completion handler for the lookup branch of saveSMS; it holds the same shared counter,
     * values and callback so it can insert only when onNext never ran.
     */
    static class SaveSmsAction implements Action0 {
        private final IntHolder updated;
        private final ContentResolver resolver;
        private final Uri uri;
        private final ContentValues values;
        private final Action1<SMSMessage> processSimInfo;
        private final SMSMessage msg;

        public SaveSmsAction(IntHolder updated, ContentResolver resolver, Uri uri, ContentValues values,
                             Action1<SMSMessage> processSimInfo, SMSMessage msg) {
            this.updated = updated;
            this.resolver = resolver;
            this.uri = uri;
            this.values = values;
            this.processSimInfo = processSimInfo;
            this.msg = msg;
        }

        @Override
        public void call() {
            insertIfMissing(updated, resolver, uri, values, processSimInfo, msg);
        }
    };

    /**
     * Inserts values as a new row, with the message's date, unless the lookup already updated one.
     * The id comes from the last path segment of the returned URI; a null URI reports null.
     */
    static void insertIfMissing(IntHolder updated, final @NonNull ContentResolver resolver, Uri uri, ContentValues values,
                                Action1<SMSMessage> processSimInfo, @NonNull SMSMessage msg) {
        if (updated.value == 0) {
            // The lookup branch never put the date, so it is added here before inserting; the
            // update paths leave the row's stored date as it is.
            values.put(Telephony.Sms.DATE, msg.getDate().getTime());
            Uri uriId = resolver.insert(uri, values);
            SMSMessage result = null;
            if (uriId != null) {
                result = msg.withId(uriId.getLastPathSegment());
            }
            processSimInfo.call(result);
        }
    }

    /**
     * Runs the inbox and sent queries, each sorted by date descending, and merges their items as
     * they arrive. Each message with an id first gets the subscription id of its first SimInfo and
     * its first StarredInfo and TrashedInfo. A buffer holds messages not yet emitted; on
     * completion or error the rest of the buffer is flushed in comparator order before the
     * terminal signal.
     */
    public static Observable<SMSMessage> querySMS(@NonNull final ContentResolver resolver) {
        final Observable<SMSMessage> incomingSms = query(resolver, Telephony.Sms.Inbox.CONTENT_URI, null,
                null, null, "date DESC", getCursorToSmsConverter(false), null);
        final Observable<SMSMessage> outgoingSms = query(resolver, Telephony.Sms.Sent.CONTENT_URI, null,
                null, null, "date DESC", getCursorToSmsConverter(true), null);
        return Observable.unsafeCreate(new Observable.OnSubscribe<SMSMessage>() {
            @Override
            public void call(final Subscriber<? super SMSMessage> subscriber) {
                final Comparator<SMSMessage> comparator = SMSMessage.DATE_DESC;
                final List<SMSMessage> otherSms = new ArrayList<>();
                incomingSms.mergeWith(outgoingSms).subscribeOn(Schedulers.io()).subscribe(new Action1<SMSMessage>() {
                    @Override
                    public void call(final SMSMessage sms) {
                        // Messages without an id skip the local lookups and keep the values read
                        // from the cursor.
                        if(sms.getId() != null) {
                            List<SimInfo> simInfos = SimInfo.findFor(sms.getId());
                            if (!simInfos.isEmpty()) {
                                sms.setSubscriptionId(simInfos.get(0).getSubscriptionId());
                            }
                            List<StarredInfo> starredInfos = StarredInfo.findFor(sms.getId());
                            if (!starredInfos.isEmpty()) {
                                sms.setStarredInfo(starredInfos.get(0));
                            }
                            List<TrashedInfo> trashedInfos = TrashedInfo.findFor(sms.getId());
                            if (!trashedInfos.isEmpty()) {
                                sms.setTrashedInfo(trashedInfos.get(0));
                            }
                        }
                        // After sorting, each buffered message the comparator places before the
                        // one just added is emitted and removed, and the loop stops at the first
                        // message not placed before it; e.g. buffer [A] plus new B, sorted to [A,
                        // B], emits A and keeps B for later.
                        synchronized (otherSms) {
                            otherSms.add(sms);
                            Collections.sort(otherSms, comparator);
                            for(int i = 0; i < otherSms.size(); i++) {
                                if(comparator.compare(otherSms.get(i), sms) < 0) {
                                    subscriber.onNext(otherSms.get(i));
                                    // i steps back, so the entry that moves into its place is
                                    // tested next.
                                    otherSms.remove(i--);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error still delivers the buffered messages, in sorted order, before
                        // onError.
                        for(Iterator<SMSMessage> iterator = otherSms.iterator(); iterator.hasNext();) {
                            subscriber.onNext(iterator.next());
                        }
                        otherSms.clear();
                        subscriber.onError(throwable);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        for(Iterator<SMSMessage> iterator = otherSms.iterator(); iterator.hasNext();) {
                            subscriber.onNext(iterator.next());
                        }
                        otherSms.clear();
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Looks the id up in the inbox only, so a sent message is not found; first() turns an empty
     * result into an error rather than an empty completion.
     */
    public static Observable<SMSMessage> querySingleSMS(@NonNull ContentResolver resolver, @NonNull String smsId) {
        return query(resolver, Telephony.Sms.Inbox.CONTENT_URI, null, BaseColumns._ID + " = ?",
                new String[] {smsId}, null, getCursorToSmsConverter(false), null).first();
    }

    /**
     * Finds rows of the message's URI whose body equals its text exactly, keeps those whose
     * address, once spaces, brackets and hyphens are removed, PhoneNumberUtils.compare considers
     * the same number, and emits only the first such row's id.
     */
    private static Observable<String> querySMSId(@NonNull ContentResolver resolver, @NonNull final SMSMessage sms) {
        return query(resolver, sms.getUri(),
                new String[] {BaseColumns._ID, Telephony.Sms.ADDRESS}, Telephony.Sms.BODY + "=?",
                new String[] { sms.getText() }, null, new Func1<Cursor, String>() {
                    @Override
                    public String call(Cursor cursor) {
                        return CursorUtils.getString(cursor, BaseColumns._ID);
                    }
                }, new Func1<Cursor, Boolean>() {
                    @Override
                    public Boolean call(Cursor cursor) {
                        return PhoneNumberUtils.compare(sms.getNumber(),
                                StringUtils.formatNumber(CursorUtils.getString(cursor, Telephony.Sms.ADDRESS)));
                    }
                }).first();
    }

    /**
     * Produces one message per input, in input order: messages with an id pass through unchanged,
     * others get the id of the first row matched by body and number. concat subscribes to each
     * source only after the previous one completes, so an unmatched message's error stops all the
     * ones after it.
     */
    private static Observable<SMSMessage> querySMSIds(@NonNull final ContentResolver resolver, @NonNull final List<SMSMessage> messages) {
        List<Observable<SMSMessage>> observables = new ArrayList<>();
        for (final SMSMessage sms : messages) {
            if(sms.getId() != null) {
                observables.add(Observable.unsafeCreate(new Observable.OnSubscribe<SMSMessage>() {
                    @Override
                    public void call(Subscriber<? super SMSMessage> subscriber) {
                        subscriber.onNext(sms);
                        subscriber.onCompleted();
                    }
                }));
            } else {
                observables.add(query(resolver, sms.getUri(), new String[] {
                        BaseColumns._ID, Telephony.Sms.ADDRESS
                }, Telephony.Sms.BODY + "=?", new String[]{sms.getText()}, null, new Func1<Cursor, SMSMessage>() {
                    @Override
                    public SMSMessage call(Cursor cursor) {
                        return sms.withId(CursorUtils.getString(cursor, BaseColumns._ID));
                    }
                }, new Func1<Cursor, Boolean>() {
                    @Override
                    public Boolean call(Cursor cursor) {
                        String number = StringUtils.formatNumber(CursorUtils.getString(cursor, Telephony.Sms.ADDRESS));
                        return PhoneNumberUtils.compare(sms.getNumber(), number);
                    }
                }).first());
            }
        }
        return Observable.concat(observables);
    }

    /**
     * Emits converter's result for each cursor row that filter accepts, or for every row when
     * filter is null, then completes; a null or empty cursor completes with no items. The cursor
     * is closed by try-with-resources, and an exception thrown inside, including one from
     * converter or filter, becomes onError. Items are buffered for slow consumers and delivered on
     * the computation scheduler.
     */
    static <T> Observable<T> query(final ContentResolver contentResolver, final Uri uri, final String[] projection,
                                   final String selection, final String[] selectionArgs, final String sortOrder,
                                   @NonNull final Func1<Cursor, T> converter, @Nullable final Func1<Cursor, Boolean> filter) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                // A subscriber that unsubscribed before this runs gets nothing, not even
                // completion.
                if (!subscriber.isUnsubscribed()) {
                    try (Cursor cur = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)) {
                        if (cur != null && cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                if (filter == null || filter.call(cur)) {
                                    subscriber.onNext(converter.call(cur));
                                }
                            }
                        }
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        subscriber.onError(ex);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).onBackpressureBuffer().observeOn(Schedulers.computation());
    }

    /**
     * Resolves ids through querySMSIds, then deletes each row at SMS_URI plus its id; a message
     * whose delete affects a row has its starred and trashed info cleared and is added to the
     * list. The callback receives that list once, whether the stream completes or fails, so after
     * a failure it holds only the messages deleted before it.
     */
    public static void deleteMessages(@NonNull final ContentResolver resolver, @NonNull List<SMSMessage> messages,
                                      @NonNull final Action1<List<SMSMessage>> callback) {
        final List<SMSMessage> deleted = new ArrayList<>();
        querySMSIds(resolver, messages).subscribeOn(Schedulers.io()).subscribe(new Action1<SMSMessage>() {
            @Override
            public void call(SMSMessage sms) {
                if(resolver.delete(Uri.parse(SMS_URI + sms.getId()), null, null) > 0) {
                    sms.setStarredInfo(null);
                    sms.setTrashedInfo(null);
                    deleted.add(sms);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.call(deleted);
            }
        }, new Action0() {
            @Override
            public void call() {
                callback.call(deleted);
            }
        });
    }

    /**
     * Maps a cursor row to SMSMessage.Out with its status when outgoing is true, otherwise to
     * SMSMessage.In, read when the stored value is above 0. The subscription id is read only from
     * API 22 and is -1 below that.
     */
    @NonNull
    private static Func1<Cursor, SMSMessage> getCursorToSmsConverter(final boolean outgoing) {
        return new Func1<Cursor, SMSMessage>() {
            @Override
            public SMSMessage call(Cursor cursor) {
                String number = CursorUtils.getString(cursor, Telephony.Sms.ADDRESS);
                String text = CursorUtils.getString(cursor, Telephony.Sms.BODY);
                Date date = new Date(CursorUtils.getLong(cursor, Telephony.Sms.DATE));
                String id = CursorUtils.getString(cursor, Telephony.Sms.Inbox._ID);
                int subscription = -1;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    subscription = CursorUtils.getInt(cursor, Telephony.Sms.SUBSCRIPTION_ID);
                }
                if(outgoing) {
                    int status = CursorUtils.getInt(cursor, Telephony.Sms.STATUS);
                    return new SMSMessage.Out(id, number, text, date, status, subscription);
                } else {
                    boolean read = CursorUtils.getInt(cursor, Telephony.Sms.READ) > 0;
                    return new SMSMessage.In(id, number, text, date, read, subscription);
                }
            }
        };
    }
}
