/*
 * Stores string settings as key/value rows in one SQLite table, with key as the primary key. init
 * has to run first because every other method opens the database through the static helper.
 * SetSetting inserts or updates, GetSetting falls back to a default, and the delete methods remove
 * one key or all of them.
 */
package kr.co.calvetro;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    private static final String TAG = Config.SITE_CODE + "|DBAdapter";

    public static final String DATABASE_NAME = "CALVETRO_DB";
    public static final int DATABASE_VERSION = 1;

    private static DataBaseHelper DBHelper;

    // table name
    public static final String SETTING_TABLE = "settings";
    // create table
    private static final String SETTING_CREATE = "create table " + SETTING_TABLE
            + "( key text primary key, value text);";

    protected DBAdapter() {
    }

    /**
     * Only the first call creates the helper, and later calls are ignored, so it can run on every
     * activity start.
     */
    public static void init(Context context) {
        if (DBHelper == null) {
            Log.i("DBAdapter", context.toString());
            DBHelper = new DataBaseHelper(context);
        }
    }

    /**
     * The helper keeps the same open database after the first call, and on that first open it runs
     * onCreate to build the table.
     */
    private static SQLiteDatabase open() throws SQLException {
        synchronized (DBAdapter.class) {
            return DBHelper.getWritableDatabase();
        }
    }

    /**
     * Counts the rows with this key, then updates them or inserts a new one. For example, saving
     * USERID once inserts it, and saving it again overwrites the value. The insert relies on the
     * column order (key, value).
     */
    public static void SetSetting(String key, String val) {
        SQLiteDatabase db = open();
        String sql;
        Cursor cursor = db.rawQuery("select * from " + SETTING_TABLE + " where key = ? ", new String[]{key});
        int count = cursor.getCount();
        cursor.close();

        if (count > 0) {
            sql = "update " + SETTING_TABLE + " set value = ? where key = ? ";
            db.execSQL(sql, new Object[]{val, key});
        } else {
            sql = "insert into " + SETTING_TABLE + " values (?,?)";
            db.execSQL(sql, new Object[]{key, val});
        }

        Log.i("DBAdapter", sql);
    }

    public static String GetSetting(String key, String defaultVal) {
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("select * from " + SETTING_TABLE + " where key = ? ", new String[]{key});

        if (cursor != null) {
            // Column 1 is value, because select * returns key then value. If no row matches, the
            // caller's default comes back unchanged.
            if (cursor.moveToFirst()) {
                defaultVal = cursor.getString(1);
            }
            cursor.close();
        } else {
            db.execSQL("insert into " + SETTING_TABLE + " values (?,?)", new Object[]{key, defaultVal});
        }

        return defaultVal;
    }

    public static void DeleteSetting(String key) {
        SQLiteDatabase db = open();
        db.execSQL("delete from " + SETTING_TABLE + " where key = ? ", new Object[]{key});
    }

    public static void DeleteSettingAll() {
        SQLiteDatabase db = open();
        db.execSQL("delete from " + SETTING_TABLE);
    }

    /**
     * Helper Class
     */
    private static class DataBaseHelper extends SQLiteOpenHelper {
        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "new create");
            try {
                //settings table

                db.execSQL(SETTING_CREATE);
                Log.d(TAG, "create table:" + SETTING_CREATE);
            } catch (Exception e) {
                Log.i(TAG, "Exception onCreate() exception");
            }
        }

        /**
         * Runs when DATABASE_VERSION is raised; dropping the table deletes every saved setting,
         * including stored credentials.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version" + oldVersion + "to" + newVersion + "...");
            db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);
            onCreate(db);
        }
    }
}
