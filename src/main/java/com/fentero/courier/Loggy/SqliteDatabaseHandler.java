/*
 * Keeps a small SQLite log in three tables, pages, positions and meta. Each table has an
 * autoincrement id and text timestamps supplied by the caller. Each public method opens the
 * writable database, does its insert or deletes, and closes it again, so no connection is held
 * between calls. Raising the version drops all three tables and recreates them empty.
 */
package com.fentero.courier.Loggy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.annotation.Nullable;

public class SqliteDatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "alopeyk_courier";
    private static final int DATABASE_VERSION = 1;

    public SqliteDatabaseHandler(Context context) {
        // Raising DATABASE_VERSION makes the next open call onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pages ( id INTEGER PRIMARY KEY AUTOINCREMENT, page TEXT, created_at TEXT )");
        db.execSQL("CREATE TABLE positions ( id INTEGER PRIMARY KEY AUTOINCREMENT, latitude DOUBLE, longitude DOUBLE, timestamp TEXT )");
        db.execSQL("CREATE TABLE meta ( id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, description TEXT, created_at TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS pages");
        db.execSQL("DROP TABLE IF EXISTS positions");
        db.execSQL("DROP TABLE IF EXISTS meta");
        // Recreating the tables after the drops gives the same schema as a fresh install, with all
        // logged rows gone.
        this.onCreate(db);
    }

    public void insertPage(String page, String created_at) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("page", page);
        contentValues.put("created_at", created_at);
        // The second argument is only used when the values are empty; these inserts always put
        // their columns, so it has no effect here.
        database.insert("pages", "", contentValues);
        database.close();
    }

    public void insertPosition(double latitude, double longitude, String timestamp) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("latitude", latitude);
        contentValues.put("longitude", longitude);
        contentValues.put("timestamp", timestamp);
        database.insert("positions", "", contentValues);
        database.close();
    }

    public void insertMeta(String action, @Nullable String description, String created_at) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("action", action);
        contentValues.put("description", description);
        contentValues.put("created_at", created_at);
        database.insert("meta", "", contentValues);
        database.close();
    }

    public void truncate() {
        SQLiteDatabase database = this.getWritableDatabase();
        // Deleting rows rather than dropping tables keeps the schema, and AUTOINCREMENT ids keep
        // counting from where they were.
        database.execSQL("DELETE FROM pages");
        database.execSQL("DELETE FROM positions");
        database.execSQL("DELETE FROM meta");
        database.close();
    }

    // Empties the table once it holds 500 or more rows.
    public void checkTables(String table) {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM "+table, null);
        if (cursor.moveToFirst()) {
            // The count comes from the full SELECT * result; on an empty table moveToFirst is
            // false and nothing is deleted. At 499 rows nothing happens, and at 500 the whole
            // table is cleared.
            if (cursor.getCount() >= 500) {
                database.execSQL("DELETE FROM "+table);
            }
        }
        cursor.close();
        database.close();
    }
}
