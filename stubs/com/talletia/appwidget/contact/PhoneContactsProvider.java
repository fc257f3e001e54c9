package com.talletia.appwidget.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts): one SQLite table of
 * contacts, serving just what the widget asks for: contacts/ID, contacts/ID/photo (no row where
 * the contact has no photo), contacts/frequent (those contacted at least once, with the caller's
 * selection, order and "limit" parameter), and insert, which fills it.
 */
public class PhoneContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT, " + Contacts.STARRED + " INTEGER DEFAULT 0, "
                + Contacts.TIMES_CONTACTED + " INTEGER DEFAULT 0, " + Contacts.Photo.PHOTO + " BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("frequent".equals(path.get(1))) {
            String where = Contacts.TIMES_CONTACTED + " > 0"
                    + (selection == null ? "" : " AND (" + selection + ")");
            return mDb.query("contacts", projection, where, selectionArgs, null, null, sortOrder,
                    uri.getQueryParameter("limit"));
        }
        String where = Contacts._ID + "=?";
        if (path.size() > 2 && Contacts.Photo.CONTENT_DIRECTORY.equals(path.get(2))) {
            where += " AND " + Contacts.Photo.PHOTO + " IS NOT NULL";
        }
        return mDb.query("contacts", projection, where, new String[] { path.get(1) }, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("contacts", null, values);
        // A device passes this change on to observers of every URI below contacts; Robolectric
        // only to observers of this exact URI, which the widget observes.
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_STREQUENT_URI, null);
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
