/*
 * Stores string settings as key/value rows in one SQLite table and reads them back by key. A
 * caller builds the helper, calls open() to take the database handle from the shared
 * DatabaseHelper, then uses getSettingValue, setSetting or truncateTable, and finally calls
 * close(). Writes go through UtilSQLite.insertOrUpdate, and the PRIMARY KEY on the key column
 * allows at most one row per setting name.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class SettingSQLiteHelper {

    public static final String TABLE = "settings";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    private static final String TAG = SettingSQLiteHelper.class.getSimpleName();

    private DatabaseHelper dbHelper;
    // Database fields
    private SQLiteDatabase mDatabase;

    CrashLog log = CrashLog.build(TAG);

    public SettingSQLiteHelper(Context context) {
        // Only the DatabaseHelper is fetched here; mDatabase stays null until open() runs, so no
        // query or write works before open().
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static final String getCreateTableSQL() {
        // The key column is the PRIMARY KEY, so each setting name can hold at most one row.
        String sqlTableCreate = "CREATE TABLE " + TABLE
                + " (" +
                KEY + " TEXT PRIMARY KEY," +
                VALUE + " TEXT" +
                ")";
        return sqlTableCreate;
    }

    public static String getDropTableSQL() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }
    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns null when no row has the given key; otherwise it reads the value column of the first
     * row, where query() has already placed the cursor.
     */
    public String getSettingValue(String var) {
        log("getSettingValue() - var: " + var);
        String sqlQuery = " SELECT " + VALUE +
                " FROM " + TABLE +
                " WHERE " + KEY + "=?";
        Cursor c = query(sqlQuery, var);
        String value = null;
        if (UtilSQLite.isCursorEmpty(c)) {
            return null;
        } else value = UtilSQLite.getString(c, VALUE);
        return value;
    }

    //inserts or updates a record
    public void setSetting(String key, String value) {

        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);

        log("setSetting() - Record saved! Key: " + key + " Value: " + value);
    }

    public void truncateTable() {
        log("truncateTable()");
        // The table is emptied by dropping and recreating it. The drop must run first, because
        // this CREATE TABLE has no IF NOT EXISTS and would fail on an existing table.
        String dropSQL = getDropTableSQL();
        mDatabase.execSQL(dropSQL);
        String createSQL = getCreateTableSQL();
        mDatabase.execSQL(createSQL);
    }

    private Cursor query(String sql, String... args) {
        // The cursor is moved to its first row before it is returned, so callers can read columns
        // at once.
        Cursor c = mDatabase.rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }

    private void log(String text) {
        log.i(text);
    }

}
