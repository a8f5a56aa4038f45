/*
 * Reads a named column from a Cursor's current row. When the cursor has no such column, it returns
 * a fallback instead: an empty string for getString and -1 for getInt and getLong.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.database.Cursor;
import android.support.annotation.NonNull;

class CursorUtils
{

    @NonNull
    static String getString(@NonNull Cursor cursor, @NonNull String columnName)
    {
        if (cursor.getColumnIndex(columnName) != -1)
            return cursor.getString(cursor.getColumnIndex(columnName));
        else
            return "";
    }

    static int getInt(@NonNull Cursor cursor, @NonNull String columnName)
    {
        int index = cursor.getColumnIndex(columnName);
        if (index != -1)
            return cursor.getInt(index);
        else
            return -1;
    }

    static long getLong(@NonNull Cursor cursor, @NonNull String columnName)
    {
        if (cursor.getColumnIndex(columnName) != -1)
            return cursor.getLong(cursor.getColumnIndex(columnName));
        else
            return -1;
    }
}
