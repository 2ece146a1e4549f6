/*
 * Keeps the web id, push token, send flag and two timestamps in a single SQLite table that the
 * constructor opens writable. insertData adds a row and returns the newest idx, getAllData returns
 * a cursor on the newest row, and updateData changes only the fields given non-empty or positive
 * values, on the row whose idx is 1. A change to the version number passed to SQLiteOpenHelper
 * drops and recreates the table, discarding every stored row.
 */
package com.brivevik.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hstudy";
    private static final String TABLE_NAME = "webTbl";
    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 5);
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows get webSend 'YES' and both times 0 unless values are given.
        db.execSQL("CREATE TABLE "+TABLE_NAME+" (idx INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, webId TEXT DEFAULT '', webToken TEXT DEFAULT '', webSend TEXT DEFAULT 'YES', webTime INTEGER NOT NULL DEFAULT 0, tokenTime INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }


    public int insertData(String webId, String token, long webTime, long tokenTime) {
        /*
         * SQLITE 생성
         */
        db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("webId", webId);
        cv.put("webToken", token);
        cv.put("webSend", "YES");
        cv.put("webTime", webTime);
        cv.put("tokenTime", tokenTime);
        db.insert(TABLE_NAME, null, cv);

        int idx = 0;
        // With AUTOINCREMENT the highest idx is the row just inserted; if the insert failed, the
        // previous newest idx comes back, or 0 on an empty table.
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_NAME +" ORDER BY idx DESC LIMIT 1", null);
        if (cursor.getCount()>0)
        {
            while(cursor.moveToNext()) {
                // Column 0 is idx, the first column in the CREATE TABLE statement.
                idx = cursor.getInt(0);
            }
        }
        cursor.close();

        return idx;
    }

    public Cursor getAllData() {
        db = this.getWritableDatabase();

        // The caller owns the returned cursor and must close it.
        return db.rawQuery("SELECT * FROM "+ TABLE_NAME +" ORDER BY idx DESC LIMIT 1", null);
    }

    public void updateData(String webId, String token, String webSend, long webTime, long tokenTime) {
        db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Every String argument must be non-null; an empty one means keep the current value, as a
        // zero or negative time does.
        if (!webId.isEmpty()) {
            cv.put("webId", webId);
        }

        if (!token.isEmpty()) {
            cv.put("webToken", token);
        }

        if (!webSend.isEmpty()) {
            cv.put("webSend", webSend);
        }

        if (webTime > 0) {
            cv.put("webTime", webTime);
        }

        if (tokenTime > 0) {
            cv.put("tokenTime", tokenTime);
        }
        // If every argument was empty or zero, cv is empty and SQLiteDatabase.update throws; if no
        // row has idx 1, nothing changes.
        db.update(TABLE_NAME, cv, "idx=?", new String[]{"1"});
    }

}
