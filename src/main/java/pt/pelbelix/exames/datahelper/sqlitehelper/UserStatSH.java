/*
 * Persists named statistics per user and pack in user_stat; each row holds a code name, a display
 * name and a value. insertOrUpdate writes all five columns through UtilSQLite.insertOrUpdate, and
 * get looks up one row by code name, user and pack, then maps it back through buildUserStat.
 * open() must run first, since mDatabase is set only there.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.pelbelix.exames.models.UserStat;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class UserStatSH {

    public static final String TABLE = "user_stat";
    public static final String USER_ID = "user_id";
    public static final String PACK_ID = "pack_id";
    public static final String CODE_NAME = "code_name";
    public static final String NAME = "name";
    public static final String VALUE = "value";

    private DatabaseHelper dbHelper;
    // Database fields
    private SQLiteDatabase mDatabase;

    private CrashLog log = new CrashLog(UserStatSH.class.getSimpleName());

    public UserStatSH(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Writes all five columns from the stat, then logs the write and calls stat.show().
     */
    public void insertOrUpdate(UserStat stat) {

        //user_id pack_id code_name name  value
        ContentValues values = new ContentValues();
        values.put(USER_ID, stat.getUserId());
        values.put(PACK_ID, stat.getPackId());
        values.put(CODE_NAME, stat.getCodeName());
        values.put(NAME, stat.getName());
        values.put(VALUE, stat.getValue());

        UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);

        log.i("insertOrUpdate() - UserStat inserted!");
        stat.show();
    }

    /**
     * Returns null when no row matches all three keys; otherwise it returns the first match. The
     * argument array follows the placeholder order: code name, user id, pack id.
     */
    public UserStat get(String codeName, String userId, String packId) {
        String sql = " SELECT * " +
                " FROM " + TABLE +
                " WHERE " + CODE_NAME + "=?" +
                " AND " + USER_ID + "=?" +
                " AND " + PACK_ID + "=?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{codeName, userId, packId});
        c.moveToFirst();
        if (UtilSQLite.isCursorEmpty(c)) {
            return null;
        }

        return buildUserStat(c);
    }

    /**
     * Reads the row at the cursor's current position. The value column is read back as a string.
     */
    private UserStat buildUserStat(Cursor c) {
        UserStat stat = new UserStat();

        String userId = UtilSQLite.getString(c, USER_ID);
        String packId = UtilSQLite.getString(c, PACK_ID);
        String codeName = UtilSQLite.getString(c, CODE_NAME);
        String name = UtilSQLite.getString(c, NAME);
        String value = UtilSQLite.getString(c, VALUE);

        stat.setUserId(userId);
        stat.setPackId(packId);
        stat.setCodeName(codeName);
        stat.setName(name);
        stat.setValue(value);

        return stat;
    }

}
