/*
 * Stores trips and their GPS points on the device and reads them back as SDK model objects.
 * insertTrip creates a trip row with text flags "false" and sync "not_synced", and
 * updateTripStatus, updateTripProgress and updateSyncStatus change it later. insertRouteLocation
 * appends one route_location row for each recorded fix. Readers query by trip_id and copy columns
 * into fresh model objects, returning an empty object or list when nothing matches or the read
 * fails. All methods share the one database field, which openDatabase fills and closeDatabase
 * closes inside each synchronized call.
 */
package com.valnetia.sdk.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.ActiveTrips;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.EventRecorder;
import com.valnetia.sdk.models.LocationRecord;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.RoamTrip;
import com.valnetia.sdk.models.TripLocation;
import com.valnetia.sdk.models.createtrip.Coordinates;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.models.gettrip.Events;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;
import com.valnetia.sdk.models.tripsummary.Route;
import com.valnetia.sdk.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton SQLite helper for trips recorded on the device. Trips live in local_trip and their
 * route points in route_location, linked only by the trip_id text, with no foreign key. Every
 * public method except getRoute opens the shared handle and closes it again before returning; they
 * are synchronized, so one thread's close never cuts off another thread's query.
 */
public final class OfflineTripDbHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and kept for the life of the process, holding the Context
     * passed on the first call.
     */
    private static OfflineTripDbHelper instance;
    /**
     * The handle every query uses. openDatabase overwrites it on each call, and getRoute reads it
     * without opening, so it is only usable between an openDatabase and a closeDatabase within the
     * same synchronized call.
     */
    private SQLiteDatabase database;
    /**
     * Kept so getTripSummary can reach TripEventCache for the trip's pause and resume events.
     */
    private Context context;

    /**
     * Texts written to the sync column of local_trip. insertTrip sets NOT_SYNC and hasUnsyncedTrip
     * looks for it, while getUnsyncedTrips matches the other two. updateSyncStatus takes a raw
     * string, so the column can hold text outside this enum.
     */
    public enum SyncStatus {

        NOT_SYNC("not_synced"),
        SYNC_INITIATED("sync_initiated"),
        SYNC_IN_PROCESS("sync_in_progress");

        /**
         * The exact text stored in and compared against the sync column. Changing it would stop
         * rows already on a device from matching.
         */
        String value;

        SyncStatus(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * Uses the fixed file name "offlineTrip" at schema version 4 with the default cursor factory.
     * onCreate or onUpgrade only run later, the first time a handle is requested.
     */
    private OfflineTripDbHelper(Context context){
        //if version is to be increased, then update the onUpgrade() function below
        super(context, "offlineTrip",null,4);
        this.context = context;
    }

    /**
     * The class-level lock makes the null check and the creation atomic, so two racing threads
     * still end up sharing one helper. Later calls ignore their context argument.
     */
    public static synchronized OfflineTripDbHelper getInstance(Context context) {
        if(instance == null){
            instance = new OfflineTripDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Flags and numbers are TEXT columns. Booleans are the strings "true"/"false", read back
        // with Boolean.parseBoolean. Numbers put as Java values are stored as text and turned back
        // by getLong or getDouble. trip_id is not unique, so readers that loop over rows keep the
        // values of the last matching row.
        db.execSQL(
                "CREATE TABLE local_trip ( "+
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        "trip_id TEXT NOT NULL, "+
                        "user_id TEXT NOT NULL, "+
                        "is_started TEXT NOT NULL, "+
                        "is_ended TEXT NOT NULL, "+
                        "is_deleted TEXT NOT NULL, "+
                        "is_paused TEXT NOT NULL," +
                        "created_at TEXT NOT NULL, " +
                        "updated_at TEXT NOT NULL, " +
                        "distance_covered TEXT  NOT NULL, " +
                        "duration TEXT NOT NULL," +
                        "location_id TEXT, " +
                        "trip_started_at TEXT, " +
                        "trip_ended_at TEXT, " +
                        "trip_status TEXT, "+
                        "sync TEXT, "+
                        "metadata TEXT  "+
                ") ");

        // A route point belongs to a trip only through the trip_id text, with no cascade, which is
        // why deleteTrip and clearAll delete from this table separately. accuracy is the only
        // nullable column here.
        db.execSQL(
                "CREATE TABLE route_location"
                        + " ( "+
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        "activity TEXT NOT NULL, "+
                        "altitude TEXT NOT NULL, "+
                        "location_id TEXT NOT NULL, "+
                        "trip_id TEXT NOT NULL, "+
                        "recorded_at TEXT NOT NULL, "+
                        "lat TEXT NOT NULL, "+
                        "lng TEXT NOT NULL, "+
                        "accuracy TEXT  "+
                        ") ");
    }

    /**
     * Runs only on devices whose stored version is below 4. Fresh installs get both added columns
     * from onCreate instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-if, so they add up. A device upgrading from
        // version 2 runs both ALTERs, and one from version 3 runs only the metadata one.
        if(oldVersion < 3){
            sqLiteDatabase.execSQL(
                    "ALTER TABLE route_location ADD COLUMN accuracy TEXT ");
        }

        // Logged at error level on every upgrade, for example "onUpgrade: 3 4".
        Log.e("TAG", "onUpgrade: "+oldVersion+" "+newVersion);
        if(oldVersion < 4){
            sqLiteDatabase.execSQL(
                    "ALTER TABLE local_trip ADD COLUMN metadata TEXT ");
        }

    }

    /**
     * getWritableDatabase opens or reopens the file as needed after an earlier close, running
     * onCreate or onUpgrade the first time.
     */
    private void openDatabase(){
        database = getWritableDatabase();
    }

    /**
     * Empties both tables but keeps the schema. Any exception is caught and dropped, and then
     * closeDatabase is not reached.
     */
    public synchronized void clearAll(){
        try{
            openDatabase();
            database.delete("local_trip",null,null);
            database.delete("route_location",null,null);
            closeDatabase();
        }catch (Exception e){

        }
    }

    /**
     * Removes the trip row and its route points in two separate statements with no transaction, so
     * if the second one fails the trip row is already gone. Exceptions are dropped and never reach
     * the caller.
     */
    public synchronized void deleteTrip(String tripId){
        try{
            openDatabase();
            database.delete(
                    "local_trip",
                    "trip_id = ? ",
                    new String[]{tripId});

            database.delete(
                    "route_location",
                    "trip_id = ? ",
                    new String[]{tripId});

            closeDatabase();
        }catch (Exception e){

        }
    }

    /**
     * Overwrites the stored totals on every row with this trip_id. A trip_id with no row updates
     * nothing and raises nothing. Failures come back as WrappedException. getTripSummary reports
     * these stored values for paused, ended or unstarted trips, and getUnsyncedTrips and
     * getTripState return them as they are.
     */
    public synchronized void updateTripProgress(String tripId,long duration, double distance_covered)
            throws WrappedException{
        try{
            openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("distance_covered",distance_covered);
            contentValues.put("duration",duration);
            database.update(
                    "local_trip",
                    contentValues,
                    "trip_id = ? ",
                    new String[]{tripId});
            closeDatabase();
        }catch (Exception e){
            throw new WrappedException(e);
        }
    }

    /**
     * Maps a trip action to column changes. START sets is_started, trip_started_at and status
     * "ongoing"; PAUSE and RESUME flip is_paused; STOP and FORCE_STOP set is_ended, trip_ended_at
     * and "completed". Any other action only touches updated_at. Only is_paused is ever set back,
     * so a STOP after a PAUSE leaves is_paused "true".
     */
    public synchronized void updateTripStatus(
            String tripId,
            RoamTrackingMode.TripAction status,
            String timeStamp)
            throws WrappedException{
        try{
            openDatabase();
            ContentValues contentValues = new ContentValues();
            // A null status throws here, and the catch rethrows it as WrappedException.
            if(status.equals(RoamTrackingMode.TripAction.START)){
                contentValues.put("is_started","true");
                contentValues.put("trip_started_at",timeStamp);
                contentValues.put("trip_status","ongoing");
            }else if(status.equals(RoamTrackingMode.TripAction.PAUSE)){
                // While is_paused is "true", getOngoingTrips skips the trip and getTripSummary
                // reports the stored duration instead of computing one, until RESUME sets the flag
                // back.
                contentValues.put("is_paused","true");
                contentValues.put("trip_status","ongoing");
            }else if(status.equals(RoamTrackingMode.TripAction.RESUME)){
                contentValues.put("is_paused","false");
                contentValues.put("trip_status","ongoing");
            }else if(status.equals(RoamTrackingMode.TripAction.FORCE_STOP) || status.equals(RoamTrackingMode.TripAction.STOP)){
                contentValues.put("is_ended","true");
                contentValues.put("trip_ended_at",timeStamp);
                contentValues.put("trip_status","completed");
            }
            // Written for every action, including ones that change nothing else.
            contentValues.put("updated_at",timeStamp);
            database.update(
                    "local_trip",
                    contentValues,
                    "trip_id = ? ",
                    new String[]{tripId});
            closeDatabase();
        }catch (Exception e){
            throw new WrappedException(e);
        }
    }

    /**
     * Reports tripNotFound through the callback when no row has this trip_id, and unknownError when
     * reading fails. Otherwise it builds the summary from the stored row plus all of its route points.
     */
    public synchronized void getTripSummary(String tripId, RoamTripSummaryCallback summaryCallback){

        // Filled in place and handed to onSuccess. When trip_id matches several rows, each row
        // overwrites the values of the one before.
        RoamTripSummary roamTripSummary = new RoamTripSummary();
        Cursor cursor = null;
        try{
            openDatabase();
            cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
                // The callback runs still inside this synchronized method, after the handle is
                // closed.
                summaryCallback.onFailure(RoamErrors.tripNotFound());
                return;
            }

            if(cursor.moveToFirst()){
                do{
                    // getRoute uses the handle opened above and does not close it, so this cursor
                    // stays readable. The lock is re-entrant, so this nested synchronized call
                    // does not block.
                    roamTripSummary.setRoute(getRoute(tripId));
                    // Boolean.parseBoolean is true only for "true" in any case, so a null or other
                    // text reads as false.
                    boolean is_ended = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_ended")));
                    boolean is_paused = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_paused")));
                    boolean is_started = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_started")));
                    String trip_started_at = cursor.getString(cursor.getColumnIndex("trip_started_at"));

                    // The value last stored by updateTripProgress, kept as the result for paused,
                    // ended or unstarted trips.
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    // for a running trip, duration is the time since start minus the paused intervals
                    if(trip_started_at != null && is_started && !is_paused && !is_ended){
                        // Pauses are paired in event order, and each pause followed by a resume
                        // subtracts its length. For example, with a start at 10:00, a pause at
                        // 10:10, a resume at 10:15 and the current time 10:30, the result is 30 -
                        // 5 = 25 minutes, counted in seconds as DateUtils.getDifference returns. A
                        // pause with no resume after it subtracts nothing, and a second pause
                        // before a resume replaces the first.
                        long difference = 0;
                        // The cached events are used in list order as given. Only the two event
                        // type strings below count, and every other event is skipped.
                        List<Events> events = TripEventCache.getInstance(context).getEventsForTrip(tripId);
                        int eventSize = events.size();
                        if(eventSize > 0){
                            String paused_time  = null;
                            String resume_time = null;
                            for(int l=0;l<eventSize;l++){
                                Events event = events.get(l);
                                if(event.getEvent_type().equals("roam:trip:paused")){
                                    paused_time = event.getCreated_at();
                                }
                                if(event.getEvent_type().equals("roam:trip:resumed")){
                                    resume_time = event.getCreated_at();
                                }
                                if(paused_time != null && resume_time!=null){
                                    // The later time is passed first, the same argument order as
                                    // the elapsed-time call below.
                                    difference += DateUtils.getDifference(resume_time,paused_time);
                                    paused_time = null;
                                    resume_time =  null;
                                }
                            }
                        }
                        // Replaces the stored duration in this branch. With no events, difference
                        // stays 0 and the result is the whole time since trip_started_at.
                        duration = DateUtils.getDifference(DateUtils.getCurrentTimestamp(),trip_started_at) - difference;
                    }

                    roamTripSummary.setDuration(duration);
                    // Distance is never recomputed, even for a running trip; it is the last value
                    // updateTripProgress stored.
                    roamTripSummary.setDistance_covered(cursor.getDouble(cursor.getColumnIndex("distance_covered")));
                    roamTripSummary.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    roamTripSummary.setTrip_status(cursor.getString(cursor.getColumnIndex("trip_status")));
                    roamTripSummary.setTrip_id(cursor.getString(cursor.getColumnIndex("trip_id")));

                    // The project id is always null for a summary built from local rows.
                    roamTripSummary.setProject_id(null);
                }while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase();
            summaryCallback.onSuccess(roamTripSummary);
        }catch (Exception e){
            // The cursor is still null if the query itself threw. The handle is closed either way
            // before unknownError is reported.
            if(cursor != null){
                cursor.close();
            }
            closeDatabase();
            summaryCallback.onFailure(RoamErrors.unknownError());
        }
    }

    /**
     * Writes whatever string it is given, not only SyncStatus values. Errors are dropped, so a
     * failed update leaves the old status without telling the caller.
     */
    public synchronized void updateSyncStatus(String tripId, String sync){
        try{
            openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync",sync);
            database.update(
                    "local_trip",
                    contentValues,
                    "trip_id = ? ",
                    new String[]{tripId});
            closeDatabase();
        }catch (Exception e){

        }
    }

    /**
     * Adds one row per call. The Location's latitude, longitude, altitude and accuracy are stored
     * as text, and the activity as its toString. Later rows get higher _id values, which
     * getLastLocation and getTripLocation rely on to find the newest point. A null location or
     * activity throws inside the try and is rethrown wrapped.
     */
    public synchronized void insertRouteLocation(String tripId,String locationId, Location location,
                                    DistanceFilters.ActivityType activityType, String recorded_at)
    throws WrappedException{
        try{
            openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("trip_id",tripId);
            contentValues.put("lat",location.getLatitude());
            contentValues.put("lng",location.getLongitude());
            contentValues.put("activity",activityType.toString());
            contentValues.put("altitude",location.getAltitude());
            contentValues.put("accuracy",location.getAccuracy());
            contentValues.put("location_id",locationId);
            contentValues.put("recorded_at",recorded_at);
            database.insert("route_location",null,contentValues);
            closeDatabase();
        }catch (Exception e){
            throw new WrappedException(e);
        }
    }

    /**
     * created_at is also used as the first updated_at. Calling this twice with the same tripId
     * adds a second row, since trip_id is not unique. metadata stays NULL when null is passed.
     */
    public synchronized void insertTrip(String userId,String tripId, String trip_metadata)
    throws WrappedException{
        try{
            openDatabase();
            String created_at = DateUtils.getCurrentTimestamp();
            ContentValues contentValues = new ContentValues();
            contentValues.put("trip_id",tripId);
            contentValues.put("user_id",userId);
            contentValues.put("is_started","false");
            contentValues.put("is_ended","false");
            contentValues.put("is_deleted","false");
            contentValues.put("is_paused","false");
            contentValues.put("created_at",created_at);
            contentValues.put("updated_at",created_at);
            // The "0" strings fill the NOT NULL total columns until updateTripProgress writes real
            // values.
            contentValues.put("distance_covered","0");
            contentValues.put("duration","0");
            // Stays "created" until updateTripStatus records START.
            contentValues.put("trip_status","created");
            contentValues.put("sync",SyncStatus.NOT_SYNC.getValue());

            if(trip_metadata != null){
                contentValues.put("metadata",trip_metadata);
            }

            database.insert("local_trip",
                    null,contentValues);
            closeDatabase();
        }catch (Exception e){
            throw new WrappedException(e);
        }
    }

    /**
     * Returns the same empty RoamCreateTrip, with fields unset, both when no row matches and when
     * the read fails.
     */
    public synchronized RoamCreateTrip getTrip(String tripId){
        RoamCreateTrip roamTrip = new RoamCreateTrip();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null
                    );

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
                return roamTrip;
            }

            // With duplicate trip_id rows, the loop leaves the last row's values in roamTrip.
            if(cursor.moveToFirst()){
                do{
                    roamTrip.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    roamTrip.setId(cursor.getString(cursor.getColumnIndex("trip_id")));
                    roamTrip.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
                    roamTrip.setIs_deleted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deleted"))));
                    roamTrip.setIs_ended(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_ended"))));
                    roamTrip.setIs_paused(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_paused"))));
                    roamTrip.setIs_started(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_started"))));
                    roamTrip.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                }while (cursor.moveToNext());
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return roamTrip;
    }

    /**
     * Does nothing when no handle has been opened yet. After close, the next openDatabase gets a
     * handle from getWritableDatabase again.
     */
    public synchronized void closeDatabase(){
        if(database!=null){
            database.close();
        }
    }

    /**
     * Returns a Location with provider "center" holding only the latitude and longitude of the
     * newest route point. With no points it keeps Location's default 0.0, 0.0. Unlike the other
     * readers, openDatabase runs outside the try, so an error opening the file reaches the caller.
     */
    public synchronized Location getLastLocation(String tripId){
        openDatabase();
        Location location = new Location("center");
        try{
            // The orderBy argument carries "_id DESC LIMIT 1", so SQLite returns at most one row:
            // the most recently inserted point for the trip.
            Cursor cursor = database.query(
                    "route_location",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    "_id DESC LIMIT 1",
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{
                // With that single row, moveToLast lands on it and the loop runs once.
                if(cursor.moveToLast()){
                    do{
                        location.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                        location.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return location;

    }

    /**
     * Returns every row, with no filter on status, deleted flag or sync, wrapped in a RoamTrip.
     * The list is empty when there are no rows or the read fails.
     */
    public synchronized RoamTrip getAllTrips(){
        List<ActiveTrips> tripInfos = new ArrayList<>();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
            }else{
                if(cursor.moveToFirst()){
                    do{
                        ActiveTrips tripInfo = new ActiveTrips();
                        tripInfo.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        tripInfo.setStarted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_started"))));
                        tripInfo.setPaused(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_paused"))));
                        tripInfo.setEnded(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_ended"))));
                        tripInfo.setDeleted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deleted"))));
                        tripInfo.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                        tripInfo.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                        tripInfo.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync")));
                        tripInfos.add(tripInfo);
                    }while (cursor.moveToNext());
                }
                cursor.close();
                closeDatabase();
            }
        }catch (Exception e){

        }
        return new RoamTrip(tripInfos);
    }

    //get last location
    public synchronized TripLocation getTripLocation(String tripId){
        // Uses the same newest-point query as getLastLocation, but returns the trip id, latitude
        // and longitude in a TripLocation. The fields stay unset when the trip has no points.
        TripLocation tripLocation = new TripLocation();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "route_location",
                    null,
                "trip_id = ? ",
                new String[]{tripId},
                null,
                null,
                "_id DESC LIMIT 1",
                null
            );

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
            }else{
               if(cursor.moveToFirst()){
                    do{
                        tripLocation.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        tripLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                        tripLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
                    }while (cursor.moveToNext());
                }
               cursor.close();
               closeDatabase();
            }

        }catch (Exception e){

        }
        return tripLocation;
    }


    /**
     * Lists trips that are started, not paused and not ended, matching the stored texts exactly.
     * This is the same condition getTripSummary uses to compute a live duration. Unlike
     * getAllTrips, the sync status is not copied.
     */
    public synchronized List<ActiveTrips> getOngoingTrips(){
        List<ActiveTrips> tripInfos = new ArrayList<>();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "is_started = ? AND " +
                    "is_paused = ? AND "+
                    "is_ended = ? ",
                    new String[]{"true","false","false"},
                    null,
                    null,
                    null,
                    null
                    );

            if(cursor == null || cursor.getCount() == 0){

            }else{
               if(cursor.moveToFirst()){
                    do{
                        ActiveTrips tripInfo = new ActiveTrips();
                        tripInfo.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        tripInfo.setStarted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_started"))));
                        tripInfo.setPaused(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_paused"))));
                        tripInfo.setEnded(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_ended"))));
                        tripInfo.setDeleted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deleted"))));
                        tripInfo.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                        tripInfo.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                        tripInfos.add(tripInfo);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return tripInfos;
    }

    public synchronized List<EventRecorder> getUnsyncedTrips(){
        List<EventRecorder> eventRecorders = new ArrayList<>();
        try{

            openDatabase();
            // SQL applies AND before OR, so this selects (is_ended "true" AND sync
            // "sync_initiated") OR sync "sync_in_progress". Rows still "not_synced" are never
            // returned. metadata comes back null for trips inserted without it.
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "is_ended = ? AND " +
                            "sync = ? OR "+
                            "sync = ? ",
                    new String[]{"true", SyncStatus.SYNC_INITIATED.getValue(),SyncStatus.SYNC_IN_PROCESS.getValue()},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{
                if(cursor.moveToFirst()){
                    do{
                        EventRecorder eventRecorder = new EventRecorder();
                        eventRecorder.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        eventRecorder.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                        eventRecorder.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                        eventRecorder.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                        eventRecorder.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));
                        eventRecorder.setTripStartedAt(cursor.getString(cursor.getColumnIndex("trip_started_at")));
                        eventRecorder.setTripEndedAt(cursor.getString(cursor.getColumnIndex("trip_ended_at")));
                        eventRecorder.setDistanceCovered(cursor.getDouble(cursor.getColumnIndex("distance_covered")));
                        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                        eventRecorder.setDuration(duration);
                        eventRecorder.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
                        eventRecorders.add(eventRecorder);
                    }while (cursor.moveToNext());
                }
                cursor.close();
                closeDatabase();
            }

        }catch (Exception e){

        }
        return  eventRecorders;
    }

    // expects the database to be opened by the caller
    public synchronized List<Route> getRoute(String tripId){

        // Builds one Route per point in the order SQLite returns them, since there is no ORDER BY.
        // Only activity, altitude, recorded time and position are copied.
        List<Route> routes = new ArrayList<>();

        try{

            Cursor cursor = database.query(
                    "route_location",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{

               if(cursor.moveToFirst()){
                    do{
                        Route route = new Route();
                        route.setActivity(cursor.getString(cursor.getColumnIndex("activity")));
                        route.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
                        route.setRecorded_at(cursor.getString(cursor.getColumnIndex("recorded_at")));

                        Coordinates coordinates = new Coordinates();
                        List<Double> cord = new ArrayList<>();

                        // Longitude comes first, then latitude, as GeoJSON orders a "Point"
                        // position. For example, lat 12.9 and lng 77.6 become [77.6, 12.9].
                        cord.add(cursor.getDouble(cursor.getColumnIndex("lng")));
                        cord.add(cursor.getDouble(cursor.getColumnIndex("lat")));

                        coordinates.setCoordinates(cord);
                        coordinates.setType("Point");

                        route.setCoordinates(coordinates);

                        routes.add(route);

                    }while (cursor.moveToNext());
                }

            }
            // Only the cursor is closed here; releasing the handle is left to the caller's
            // closeDatabase.
            cursor.close();
        }catch (Exception e){
        }

        return routes;

    }


    /**
     * Returns the full point records for the trip, including accuracy and location_id, with
     * latitude and longitude as separate fields rather than a coordinate pair.
     */
    public synchronized List<LocationRecord> getTripLocations(String tripId){

        List<LocationRecord> routes = new ArrayList<>();

        try{
            openDatabase();
            Cursor cursor = database.query(
                    "route_location",
                    null,
                        "trip_id = ? ",
                        new String[]{tripId},
                        null,
                        null,
                        null,
                        null
                    );

            if(cursor == null || cursor.getCount() == 0){

            }else{

               if(cursor.moveToFirst()){
                    do{
                        LocationRecord route = new LocationRecord();
                        route.setActivity(cursor.getString(cursor.getColumnIndex("activity")));
                        route.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                        route.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
                        route.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
                        route.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
                        route.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));
                        route.setRecordedAt(cursor.getString(cursor.getColumnIndex("recorded_at")));
                        routes.add(route);

                    }while (cursor.moveToNext());
                }

            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){
        }

        return routes;

    }

    /**
     * Returns the same fields as getAllTrips for a single trip, or an empty ActiveTrips when the
     * trip is not found or the read fails.
     */
    public synchronized ActiveTrips getTripInfo(String tripId){
        ActiveTrips tripInfo = new ActiveTrips();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
            }else{
               if(cursor.moveToFirst()){
                    do{
                        tripInfo.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        tripInfo.setStarted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_started"))));
                        tripInfo.setPaused(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_paused"))));
                        tripInfo.setEnded(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_ended"))));
                        tripInfo.setDeleted(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deleted"))));
                        tripInfo.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                        tripInfo.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                        tripInfo.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync")));
                    }while (cursor.moveToNext());
                }
               cursor.close();
               closeDatabase();
            }
        }catch (Exception e){

        }
        return tripInfo;
    }

    /**
     * Reuses TripLocation to carry the trip's start time, status and stored totals rather than a
     * position. duration is the stored value, not the live one getTripSummary computes.
     */
    public synchronized TripLocation getTripState(String tripId){
        TripLocation tripLocation = new TripLocation();
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null);

            if(cursor == null || cursor.getCount() == 0){
                cursor.close();
                closeDatabase();
            }else{
               if(cursor.moveToFirst()){
                    do{
                        tripLocation.setTripId(cursor.getString(cursor.getColumnIndex("trip_id")));
                        tripLocation.setTripStartedAt(cursor.getString(cursor.getColumnIndex("trip_started_at")));
                        tripLocation.setTripStatus(cursor.getString(cursor.getColumnIndex("trip_status")));
                        tripLocation.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                        tripLocation.setDistanceCovered(cursor.getDouble(cursor.getColumnIndex("distance_covered")));
                    }while (cursor.moveToNext());
                }
                cursor.close();
                closeDatabase();
            }
        }catch (Exception e){

        }
        return tripLocation;
    }

    /**
     * True only while a row for this trip still has sync "not_synced". Once updateSyncStatus
     * writes any other text, this returns false.
     */
    public synchronized boolean hasUnsyncedTrip(String tripId){
        boolean has = false;
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? AND " +
                            "sync = ?  ",
                    new String[]{tripId,SyncStatus.NOT_SYNC.getValue()},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{
                has = true;
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return has;
    }

    /**
     * True only when the row's is_ended is exactly "true", which updateTripStatus writes for STOP
     * or FORCE_STOP.
     */
    public synchronized boolean isTripEnded(String tripId){
        boolean ended  = false;
        try{
            openDatabase();
            // IS_ENDED matches the is_ended column because SQLite column names are
            // case-insensitive.
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? AND "+
                    "IS_ENDED = ? ",
                    new String[]{tripId,"true"},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{
                ended = true;
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return ended;
    }

    /**
     * True when at least one local_trip row has this trip_id. A failed read also returns false,
     * the same as not found.
     */
    public synchronized boolean tripExists(String tripId){
        boolean exists = false;
        try{
            openDatabase();
            Cursor cursor = database.query(
                    "local_trip",
                    null,
                    "trip_id = ? ",
                    new String[]{tripId},
                    null,
                    null,
                    null,
                    null
            );

            if(cursor == null || cursor.getCount() == 0){

            }else{
                exists = true;
            }
            cursor.close();
            closeDatabase();
        }catch (Exception e){

        }
        return exists;
    }


}
