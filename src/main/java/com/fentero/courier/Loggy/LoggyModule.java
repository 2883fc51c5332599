/*
 * Exposes to JavaScript, as "Loggy", calls that record page visits, positions and free-form
 * actions in a local SQLite log, empty the whole log, or prune one table once it grows large.
 * Every call forwards straight to the single SqliteDatabaseHandler created with the module.
 */
package com.fentero.courier.Loggy;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class LoggyModule extends ReactContextBaseJavaModule {
    private SqliteDatabaseHandler sqliteDbHandler;

    public LoggyModule(ReactApplicationContext context) {
        super(context);
        this.sqliteDbHandler = new SqliteDatabaseHandler(context);
    }

    @Override
    public String getName() {
        return "Loggy";
    }

    @ReactMethod
    public void insertPage(ReadableMap data) {
        this.sqliteDbHandler.insertPage(data.getString("page"),data.getString("created_at"));
    }

    @ReactMethod
    public void insertPosition(ReadableMap data) {
        // Latitude and longitude are read as numbers and timestamp as a string, to match the
        // column types of the positions table.
        this.sqliteDbHandler.insertPosition(data.getDouble("latitude"),data.getDouble("longitude"),data.getString("timestamp"));
    }

    @ReactMethod
    public void insertMeta(ReadableMap data) {
        this.sqliteDbHandler.insertMeta(data.getString("action"), data.getString("description"), data.getString("created_at"));
    }

    @ReactMethod
    public void truncate() {
        this.sqliteDbHandler.truncate();
    }

    @ReactMethod
    public void checkTruncateMeta() {
        // Each check passes one of the three table names the handler creates; the size rule is
        // applied inside checkTables.
        this.sqliteDbHandler.checkTables("meta");
    }

    @ReactMethod
    public void checkTruncatePosition() {
        this.sqliteDbHandler.checkTables("positions");
    }

    @ReactMethod
    public void checkTruncatePages() {
        this.sqliteDbHandler.checkTables("pages");
    }
}
