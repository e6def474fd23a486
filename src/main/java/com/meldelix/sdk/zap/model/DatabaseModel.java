package com.meldelix.sdk.zap.model;

import android.database.Cursor;

/**
 * Base of the models kept in database rows, with readers for a row's columns by name.
 */
public abstract class DatabaseModel {

    /**
     * @return the column's value, or null when the column is null
     */
    protected static Long getLong(Cursor cursor, String column) {
        // Throws IllegalArgumentException when the cursor has no such column, instead of returning
        // -1.
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
