package com.xiaomi.mistatistic.sdk.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.mistatistic.sdk.data.StatEventPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store of events, one row each, in the application context that
 * ApplicationContextHolder holds.
 */
public class EventDAO {
    private static final String DB_NAME = "mistat_events.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "mistat_event";
    private static final String C_ID = "_id";
    private static final String C_CATEGORY = "category";
    private static final String C_KEY = "key";
    private static final String C_TYPE = "type";
    private static final String C_VALUE = "value";
    private static final String C_TIMESTAMP = "ts";
    private static final String[] COLUMNS = { C_CATEGORY, C_KEY, C_TYPE, C_VALUE, C_TIMESTAMP };

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + C_CATEGORY + " TEXT, " + C_KEY + " TEXT, " + C_TYPE + " TEXT, " + C_VALUE
                    + " TEXT, " + C_TIMESTAMP + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private static synchronized SQLiteDatabase getDatabase() {
        Context context = ApplicationContextHolder.getApplicationContext();
        if (sHelper == null || sHelperContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = new DatabaseHelper(context);
            sHelperContext = context;
        }
        return sHelper.getWritableDatabase();
    }

    public void insertNewEvent(StatEventPojo pojo) {
        ContentValues values = new ContentValues();
        values.put(C_CATEGORY, pojo.category);
        values.put(C_KEY, pojo.key);
        values.put(C_TYPE, pojo.type);
        values.put(C_VALUE, pojo.value);
        values.put(C_TIMESTAMP, pojo.timestamp);
        getDatabase().insert(TABLE, null, values);
    }

    /**
     * The latest event of this category and key, or null.
     */
    public StatEventPojo queryCustomEvent(String category, String key) {
        List<StatEventPojo> events = query(C_CATEGORY + " = ? AND " + C_KEY + " = ?",
                new String[] { category, key }, C_ID + " DESC", "1");
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Replaces the value of the latest event of this category and key.
     */
    public void updateEventByKeyAndCategory(String key, String category, String value) {
        ContentValues values = new ContentValues();
        values.put(C_VALUE, value);
        getDatabase().update(TABLE, values, C_ID + " = (SELECT MAX(" + C_ID + ") FROM " + TABLE
                + " WHERE " + C_CATEGORY + " = ? AND " + C_KEY + " = ?)", new String[] { category, key });
    }

    public int getEventCount() {
        Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The row id of the latest event, 0 when there is none. Events up to it form one upload.
     */
    public long getLastEventId() {
        Cursor cursor = getDatabase().rawQuery("SELECT MAX(" + C_ID + ") FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every event up to lastId, oldest first.
     */
    public List<StatEventPojo> getEventsUpTo(long lastId) {
        return query(C_ID + " <= ?", new String[] { String.valueOf(lastId) }, C_ID + " ASC", null);
    }

    /**
     * Removes the events an upload took, leaving those stored after it began.
     */
    public void deleteEventsUpTo(long lastId) {
        getDatabase().delete(TABLE, C_ID + " <= ?", new String[] { String.valueOf(lastId) });
    }

    private List<StatEventPojo> query(String selection, String[] args, String orderBy, String limit) {
        Cursor cursor = getDatabase().query(TABLE, COLUMNS, selection, args, null, null, orderBy, limit);
        List<StatEventPojo> events = new ArrayList<StatEventPojo>();
        try {
            while (cursor.moveToNext()) {
                events.add(new StatEventPojo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }
}
