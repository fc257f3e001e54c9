/*
 * Keeps each app widget's settings in one SQLite file, read and deleted through ContentResolver
 * URIs and written by direct calls on the provider instance. query and delete take the table from
 * the URI's first path segment and the widget id from its second, and wrap any caller selection so
 * only that widget's rows can match. setWidget keeps one type row per widget by replacing it, and
 * addItemToWidget stores a widget's contact id once; the resolver's insert and update throw.
 */
package com.talletia.appwidget.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps each widget's settings in SQLite: the widgets table holds a widget's type, the widget table
 * its contacts. A URI names the table and the widget id (see ContactWidgetSettings).
 */
public class ContactWidgetProvider extends ContentProvider {
    private static final String DATABASE_NAME = "contactwidget.db";

    /**
     * Built in onCreate; the file is opened, and its tables created, only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // widgetId is the primary key, so each widget has at most one type row, and
                // replace in setWidget overwrites it instead of adding a second.
                db.execSQL("CREATE TABLE " + ContactWidgetSettings.Widgets.TABLE
                        + " (widgetId INTEGER PRIMARY KEY, widgetType INTEGER)");
                // The pair is unique: widgets 1 and 2 may both hold contact 42, but widget 1 only
                // once.
                db.execSQL("CREATE TABLE " + ContactWidgetSettings.Widget.TABLE
                        + " (widgetId INTEGER, id INTEGER, UNIQUE (widgetId, id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Limits the caller's selection to the URI's widget. */
    private static String where(String selection) {
        // Example: "id=?" becomes "widgetId=? AND (id=?)". The parentheses keep an OR in the
        // caller's text inside the widget filter, and a null or empty selection adds nothing.
        return "widgetId=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String[] widgetId = { uri.getPathSegments().get(1) };
        return selectionArgs == null ? widgetId
                : DatabaseUtils.appendSelectionArgs(widgetId, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
                where(selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                where(selection), whereArgs(uri, selectionArgs));
    }

    /** Stores or replaces the widget's type. */
    public void setWidget(int widgetId, int widgetType) {
        ContentValues values = new ContentValues();
        values.put("widgetId", widgetId);
        values.put("widgetType", widgetType);
        mOpenHelper.getWritableDatabase().replace(ContactWidgetSettings.Widgets.TABLE, null, values);
    }

    /** Stores the contact for the widget once. */
    public void addItemToWidget(int widgetId, int contactId) {
        ContentValues values = new ContentValues();
        values.put("widgetId", widgetId);
        values.put("id", contactId);
        // A duplicate pair is skipped rather than failing, so picking a stored contact again
        // leaves one row.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(ContactWidgetSettings.Widget.TABLE,
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
