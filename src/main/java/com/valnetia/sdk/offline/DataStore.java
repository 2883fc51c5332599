/*
 * Keeps each location body as a JSON string in one SQLite table, with an autoincrement row id for
 * order and a location id for removal. save appends a row, getLocations parses every row back in
 * insertion order, and deleteLocation removes rows by id. All three are synchronized on the one
 * shared instance, so calls from different threads run one at a time.
 */
package com.valnetia.sdk.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of location bodies waiting to be published, oldest first. A row stays until
 * deleteLocation removes it once its publish has completed. The handle is left open, since
 * publish callbacks delete rows from another thread.
 */
public final class DataStore extends SQLiteOpenHelper {
    private static DataStore instance;

    private DataStore(Context context) {
        // Database version 1; raising it makes onUpgrade drop the table, so every queued body is
        // discarded rather than migrated.
        super(context, "offlineLocation", null, 1);
    }

    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the process-wide singleton never holds on
            // to an activity.
            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE location_queue ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "location_id TEXT NOT NULL, " +
                "body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS location_queue");
        onCreate(sqLiteDatabase);
    }

    /* The id is the body's location_id, under which deleteLocation removes it. */
    public synchronized void save(String locationId, JSONObject body) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("location_id", locationId);
        contentValues.put("body", body.toString());
        getWritableDatabase().insert("location_queue", null, contentValues);
    }

    public synchronized List<JSONObject> getLocations() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // Ordering by _id returns bodies oldest first, since AUTOINCREMENT ids only grow and are
        // never reused.
        Cursor cursor = getWritableDatabase().query("location_queue", new String[]{"body"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // A body that is not valid JSON makes the whole call throw JSONException after the
                // cursor is closed, so no list is returned at all.
                list.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void deleteLocation(String locationId) {
        // Removes every row with this id, so two saves under the same id both go; an id with no
        // row changes nothing.
        getWritableDatabase().delete("location_queue", "location_id = ?", new String[]{locationId});
    }
}
