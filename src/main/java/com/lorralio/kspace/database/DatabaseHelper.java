package com.lorralio.kspace.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of how far each video was watched, one row per key (the screens use the video URI,
 * or "subjCode:URI" for course pages). Length, position (ms) and the complete flag or score are
 * kept as text, the way the screens write and parse them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "kspace.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "movie";

    public static final String KEY_ID = "id";
    public static final String KEY_MOVIE = "movie_key";
    public static final String KEY_TIME_ALL = "movie_replay_time_all";
    public static final String KEY_TIME_NUM = "movie_replay_time_num";
    public static final String KEY_COMPLETE = "movie_replay_complete";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_MOVIE + " TEXT NOT NULL, " + KEY_TIME_ALL + " TEXT, " + KEY_TIME_NUM + " TEXT, "
                + KEY_COMPLETE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // The screens open again before saving even when the helper is still open, and close more
    // than once. getWritableDatabase() hands back the open database or reopens a closed one, and
    // SQLiteOpenHelper.close() does nothing when already closed, so both may be called repeatedly.
    public DatabaseHelper open() {
        getWritableDatabase();
        return this;
    }

    public int countMovie(String key) {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE, KEY_MOVIE + "=?", new String[] { key });
    }

    public long insertMovie(String key, String all, String num, String complete) {
        return getWritableDatabase().insert(TABLE, null, values(key, all, num, complete));
    }

    /** The row of key, with the cursor already on it (on none when there is no row). */
    public Cursor fetchMovie(String key) {
        Cursor cursor = getWritableDatabase().query(TABLE,
                new String[] { KEY_ID, KEY_MOVIE, KEY_TIME_ALL, KEY_TIME_NUM, KEY_COMPLETE },
                KEY_MOVIE + "=?", new String[] { key }, null, null, KEY_ID + " DESC", "1");
        cursor.moveToFirst();
        return cursor;
    }

    public boolean updateMovie(long id, String key, String all, String num, String complete) {
        return getWritableDatabase().update(TABLE, values(key, all, num, complete), KEY_ID + "=?",
                new String[] { String.valueOf(id) }) > 0;
    }

    private static ContentValues values(String key, String all, String num, String complete) {
        ContentValues values = new ContentValues();
        values.put(KEY_MOVIE, key);
        values.put(KEY_TIME_ALL, all);
        values.put(KEY_TIME_NUM, num);
        values.put(KEY_COMPLETE, complete);
        return values;
    }
}
