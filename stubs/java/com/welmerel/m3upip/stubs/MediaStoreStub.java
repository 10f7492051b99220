/*
 * Stand-in for the device's media store (the "media" content provider), which Robolectric does
 * not have. One in-memory SQLite table holds audio, video and download rows with the columns the
 * app reads and writes; a download row's file lies under external storage at its RELATIVE_PATH.
 * The launcher and the tests register it and fill it, as the system would.
 */
package com.welmerel.m3upip.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT,"
                + " title TEXT, artist TEXT, duration INTEGER DEFAULT 0, date_added INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, _data TEXT)");
        return true;
    }

    /** "audio", "video" or "downloads", from content://media/external/<kind>/... */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        java.util.List<String> args = new java.util.ArrayList<>();
        args.add(kind(uri));
        String where = "kind = ?";
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = ?";
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selection != null) where += " AND (" + selection + ")";
        if (selectionArgs != null) args.addAll(java.util.Arrays.asList(selectionArgs));
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("kind", kind(uri));
        String dir = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (!v.containsKey("_data") && dir != null) {
            // "Download/zextub" lies in the public Download folder.
            String[] top = dir.split("/", 2);
            File d = new File(Environment.getExternalStoragePublicDirectory(top[0]), top.length > 1 ? top[1] : "");
            d.mkdirs();
            v.put("_data", new File(d, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, v));
    }

    /** The file of the row that uri names, or null. */
    private File file(Uri uri) {
        try (Cursor c = db.query("files", new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            return c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File f = file(uri);
        if (f != null) f.delete();
        return db.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
