/*
 * Stores trip events in a local SQLite table so they can be written and read back per trip, using
 * one shared helper per process. Each public operation opens the helper's writable connection,
 * does one insert, query or delete, and closes it again before returning. The connection handle
 * sits in a field that every operation reassigns, so these methods are synchronized. Inserting
 * reports failures to the caller, while reads and deletes swallow them and return whatever they
 * gathered.
 */
package com.valnetia.sdk.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.gettrip.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache for storing the trip events in local.
 */
public final class TripEventCache extends SQLiteOpenHelper {

    /**
     * One helper per process, so every caller shares this instance and its database handle. The
     * methods that use the handle are synchronized, so one thread's close never cuts off another's.
     */
    private static TripEventCache instance;

    /**
     * Reassigned by each operation when it opens the connection and closed at its end, so it is
     * only valid inside a synchronized method.
     */
    private SQLiteDatabase database;

    private TripEventCache(final Context context) {
        // Database file name and schema version 1; a higher version passed here would run
        // onUpgrade on existing installs.
        super(context, "offlineEvent", null, 1);
    }

    /**
     * Only the first call's context builds the helper; later calls ignore their argument and
     * return the same instance.
     */
    public static synchronized TripEventCache getInstance(final Context context) {
        if (instance == null) {
            instance = new TripEventCache(context);
        }
        return instance;
    }

    private void openWritableDatabase() {
        // Opens the connection or returns the one the helper already holds, running onCreate the
        // first time the file is created.
        database = getWritableDatabase();

    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {

        // _id is the local row key, event_id a separately generated id, and location_id is the
        // only nullable data column.
        String createTable = "CREATE TABLE local_trip_events ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT NOT NULL, " +
                "trip_id TEXT NOT NULL, " +
                "user_id TEXT NOT NULL, " +
                "location_id TEXT, " +
                "event_source TEXT NOT NULL, " +
                "event_version TEXT NOT NULL, " +
                "event_type TEXT NOT NULL, " +
                "created_at TEXT NOT NULL  " +
                ") ";

        sqLiteDatabase.execSQL(createTable);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Upgrading drops the table and recreates it empty, so cached events are discarded rather
        // than migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS local_trip_events");
        onCreate(sqLiteDatabase);
    }

    /**
     * Insert event to cache.
     * 
     * @param userId
     * @param tripId
     * @param userLocationId
     * @param eventName
     * @param createdAt
     */
    public synchronized void insertEvent(final String userId, final String tripId, final String userLocationId, final String eventName,
            String createdAt) throws WrappedException {
        try {
            openWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("event_id", DistanceFilters.generateId());
            contentValues.put("trip_id", tripId);
            contentValues.put("user_id", userId);
            // When userLocationId is omitted, location_id is left NULL; any other argument given
            // as null breaks a NOT NULL constraint, and the row is not stored.
            if (userLocationId != null) {
                contentValues.put("location_id", userLocationId);
            }
            contentValues.put("event_source", "roam:trip");
            contentValues.put("event_version", "1.0");
            // The stored type is prefixed, e.g. eventName "started" is saved as
            // "roam:trip:started".
            contentValues.put("event_type", "roam:trip:" + eventName);
            contentValues.put("created_at", createdAt);
            database.insert("local_trip_events", null, contentValues);
            closeDatabase();
        } catch (Exception e) {
            // Failures from opening or writing reach the caller wrapped, unlike the read and
            // delete methods, which return silently.
            throw new WrappedException(e);
        }
    }

    /**
     * Get list of event cached in database.
     * 
     * @param tripId
     * @return List of local trip event
     */
    public synchronized List<Events> getEventsForTrip(final String tripId) {
        List<Events> list = new ArrayList<>();
        try {
            openWritableDatabase();
            // A null column array selects all columns; tripId is bound as an argument rather than
            // spliced into the SQL.
            Cursor cursor = database.query("local_trip_events", null, "trip_id = ? ", new String[]{tripId}, null, null, null,  null);

            // Each matching row becomes a new Events in cursor order; event_source and
            // event_version are not copied over.
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    Events events = new Events();
                    events.setId(cursor.getString(cursor.getColumnIndex("event_id")));
                    events.setTrip_id(cursor.getString(cursor.getColumnIndex("trip_id")));
                    events.setEvent_type(cursor.getString(cursor.getColumnIndex("event_type")));
                    events.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    events.setUser_location_id(cursor.getString(cursor.getColumnIndex("location_id")));
                    events.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    list.add(events);
                } while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase();
        } catch (Exception e) {

        }
        // After an exception this is whatever rows were added before it, possibly an empty list.
        return list;
    }

    /**
     * Get last event for the given tripId and event type.
     * 
     * @param tripId
     * @param eventName
     * @return Event
     */
    public synchronized Events getEventByTripAndType(final String tripId, final String eventName) {
        Events events = new Events();
        try {
            openWritableDatabase();
            // eventName is compared with the stored event_type value exactly as passed, with no
            // prefix added.
            Cursor cursor = database.query("local_trip_events", null, "trip_id = ? AND event_type = ?  ", new String[]{tripId, eventName}, null, null,null, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {

                    // The same object is overwritten for each row, so the row visited last wins;
                    // with no match a blank Events is returned.
                    events.setId(cursor.getString(cursor.getColumnIndex("event_id")));
                    events.setTrip_id(cursor.getString(cursor.getColumnIndex("trip_id")));
                    events.setEvent_type(cursor.getString(cursor.getColumnIndex("event_type")));
                    events.setUser_location_id(cursor.getString(cursor.getColumnIndex("location_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase();
        } catch (Exception e) {

        }
        return events;
    }

    /**
     * Method to clear all events stored in the cache.
     * 
     */
    public synchronized void clearEvents() {
        try {
            openWritableDatabase();
            // A null where clause deletes every row in the table.
            database.delete("local_trip_events", null, null);

            closeDatabase();
        } catch (Exception e) {

        }
    }

    /**
     * Method to delete trip cached events
     * 
     * @param tripId
     */
    public synchronized void deleteEventsForTrip(final String tripId) {
        try {
            openWritableDatabase();
            // Only rows whose trip_id equals tripId are removed; other trips' events stay cached.
            database.delete("local_trip_events", "trip_id = ? ", new String[]{tripId});
            closeDatabase();
        } catch (Exception e) {

        }
    }

    /**
     * Method to close the database.
     * 
     */
    public synchronized void closeDatabase() {
        // The next operation reopens the connection through openWritableDatabase, so closing after
        // each call is what keeps the methods independent.
        if (database != null) {
            database.close();
        }
    }
}
