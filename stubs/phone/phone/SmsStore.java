// Stand-in for the phone's SMS store (content://sms, .../inbox, .../sent, .../<id>), which Robolectric
// lacks: a SQLite-backed provider that keeps what the app writes and answers what it asks.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps SMS rows in one table, filtering each call by the uri's inbox or sent folder and numeric
 * id.
 */
public class SmsStore extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// The database is in memory, so rows vanish with the provider, unlike the phone's
		// persistent store.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, sub_id INTEGER DEFAULT -1)");
		return true;
	}

	/** The folder's message type, or 0 for the whole store. */
	private static int type(Uri uri) {
		List<String> path = uri.getPathSegments();
		String folder = path.isEmpty() ? "" : path.get(0);
		return folder.equals("inbox") ? Telephony.Sms.MESSAGE_TYPE_INBOX : folder.equals("sent") ? Telephony.Sms.MESSAGE_TYPE_SENT : 0;
	}

	/** Adds the uri's folder and id to the caller's selection; args() gives their values. */
	private static String where(Uri uri, String selection) {
		String where = selection;
		if (type(uri) != 0) {
			where = DatabaseUtils.concatenateWhere(where, "type = ?");
		}
		if (id(uri) != null) {
			where = DatabaseUtils.concatenateWhere(where, "_id = ?");
		}
		return where;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<>();
		if (type(uri) != 0) {
			args.add(String.valueOf(type(uri)));
		}
		if (id(uri) != null) {
			args.add(id(uri));
		}
		return DatabaseUtils.appendSelectionArgs(selectionArgs, args.toArray(new String[0]));
	}

	private static String id(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("sms", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (type(uri) != 0) {
			row.put("type", type(uri));
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		// thread_id stays as given, whereas Android's provider assigns one from the address.
		long id = mDb.insert("sms", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("sms", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("sms", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
