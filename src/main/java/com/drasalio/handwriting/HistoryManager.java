/*
 * Stores recognition results in one SQLite table and reads them back as HistoryRecord objects.
 * Every public method opens the database through the shared helper, runs one insert, query, delete
 * or count, and closes the database before returning, so no connection is held between calls. Rows
 * are keyed by an auto-increment id and read back newest first by their insert time in
 * milliseconds. The helper creates the table on first open, and when DB_VERSION rises it drops and
 * recreates the table, discarding all stored records.
 */
package com.drasalio.handwriting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别历史记录管理
 * 使用 SQLite 存储、查询、删除历史识别记录。
 */
public class HistoryManager {

    private static final String DB_NAME = "history_v5.db";
    /**
     * Raising this value runs onUpgrade, which deletes all history.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "recognition_history";

    private static final String COL_ID = "id";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_LATEX = "latex";
    private static final String COL_IMAGE_BASE64 = "image_base64";
    private static final String COL_MODE = "mode";

    private final DatabaseHelper dbHelper;

    public HistoryManager(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /** 插入一条识别记录 */
    public long addRecord(String latex, String imageBase64, String mode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The time is taken here at insert, so callers cannot set it; both queries sort on it.
        values.put(COL_TIMESTAMP, System.currentTimeMillis());
        values.put(COL_LATEX, latex);
        values.put(COL_IMAGE_BASE64, imageBase64);
        values.put(COL_MODE, mode != null ? mode : "AI");
        // Returns -1 if the insert fails, for example when latex is null, since that column is NOT
        // NULL.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();
        return id;
    }

    /** 获取所有历史记录，按时间降序 */
    public List<HistoryRecord> getAllRecords() {
        List<HistoryRecord> records = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
                COL_TIMESTAMP + " DESC", "100");  // 最多返回 100 条

        while (cursor.moveToNext()) {
            HistoryRecord record = new HistoryRecord(
                    cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_LATEX)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_IMAGE_BASE64)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_MODE))
            );
            records.add(record);
        }
        cursor.close();
        db.close();
        return records;
    }

    /** 获取最近的 N 条记录 */
    public List<HistoryRecord> getRecentRecords(int limit) {
        List<HistoryRecord> records = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
                COL_TIMESTAMP + " DESC", String.valueOf(limit));

        while (cursor.moveToNext()) {
            HistoryRecord record = new HistoryRecord(
                    cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_LATEX)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_IMAGE_BASE64)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_MODE))
            );
            records.add(record);
        }
        cursor.close();
        db.close();
        return records;
    }

    /** 根据 ID 删除一条记录 */
    public void deleteRecord(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is passed as a bound argument; an id with no matching row deletes nothing and
        // raises no error.
        db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /** 清空所有历史记录 */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where-clause deletes every row; because of AUTOINCREMENT, ids handed out before
        // are not reused afterwards.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    /** 获取记录总数 */
    public int getRecordCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        int count = 0;
        // COUNT(*) always yields one row; the guard keeps count at 0 if none is read.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    // ==================== 数据类 ====================

    public static class HistoryRecord {
        /**
         * A plain mutable holder with public fields, filled from one table row.
         */
        public long id;
        public long timestamp;
        public String latex;
        public String imageBase64;
        public String mode;

        public HistoryRecord() {}

        public HistoryRecord(long id, long timestamp, String latex,
                           String imageBase64, String mode) {
            this.id = id;
            this.timestamp = timestamp;
            this.latex = latex;
            this.imageBase64 = imageBase64;
            this.mode = mode;
        }
    }

    // ==================== 数据库帮助类 ====================

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_TIMESTAMP + " INTEGER NOT NULL, " +
                    COL_LATEX + " TEXT NOT NULL, " +
                    COL_IMAGE_BASE64 + " TEXT, " +
                    COL_MODE + " TEXT DEFAULT 'AI')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade discards all existing history rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
