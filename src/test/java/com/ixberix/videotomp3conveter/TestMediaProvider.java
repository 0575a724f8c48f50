package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The test's media store for the authority "media": a "video" and an "images" table, queried by
 * content://media/external/{video|images}/media[/id]. Like the device's, it refuses queries until
 * storage permission is granted.
 */
public class TestMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so each provider starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    /** Adds a row for the file at path to the table ("video" or "images") and returns its id. */
    public long add(String table, String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        if (table.equals("video")) {
            // The display name is the text after the last '/': "/sdcard/Movies/alpha.mp4" gives
            // "alpha.mp4". The images table has no such column.
            values.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
        }
        return db.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The check reads the real permission state, so a test must call grantStorage before the
        // screen queries.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("storage permission needed");
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 4) {
            selection = "_id = ?";
            selectionArgs = new String[]{segments.get(3)};
        }
        // The second segment names the table: video or images.
        return db.query(segments.get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Only add and query are used. Every other operation changes nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
