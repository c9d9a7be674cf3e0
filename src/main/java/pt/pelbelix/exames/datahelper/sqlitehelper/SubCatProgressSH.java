/*
 * Tracks two flags for each user, pack and subcategory triple in subcategory_progress: whether the
 * subcategory was opened and whether it is marked for review. Both setters first run an UPDATE on
 * the triple and insert a full row only when no row changed, so the first call for a triple
 * creates the row with the other flag set to false. get maps a row to SubCategoryProgress through
 * buildSubCatProg, and two static builders return COUNT queries for other code to run. Booleans
 * are stored as integers via UtilSQLite.getIntFromBoolean, and the count queries compare against
 * 1.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import pt.pelbelix.exames.models.SubCategoryProgress;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class SubCatProgressSH {

    public static final String TABLE = "subcategory_progress";
    public static final String USER_ID = "user_id";
    public static final String PACK_ID = "pack_id";
    public static final String SUBCAT_ID = "subcategory_id";
    public static final String IS_TO_REVIEW = "is_to_review";
    public static final String OPENED = "opened";



    private DatabaseHelper dbHelper;
    // Database fields
    private SQLiteDatabase mDatabase;

    private CrashLog log = new CrashLog(SubCatProgressSH.class.getSimpleName());

    public SubCatProgressSH(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns the matching progress, or null when no row matches. If several rows match, only the
     * first is read. The cursor is closed in both cases.
     */
    public SubCategoryProgress get(String userId, String packId, String subcatId) {
        String sql = " SELECT * FROM " + TABLE +
                " WHERE " + USER_ID + "=?" +
                " AND " + PACK_ID + "=?" +
                " AND " + SUBCAT_ID + "=?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{userId, packId, subcatId});
        c.moveToFirst();
        SubCategoryProgress progress;
        if (UtilSQLite.isCursorEmpty(c)) {
            progress = null;
        } else {
            progress = buildSubCatProg(c);
        }
        c.close();
        return progress;
    }

    public static String getOpenedSubCatsQuery(String userId, String packId) {
        // The user and pack ids are put into the SQL as quoted literals through sqlEscapeString
        // instead of bound arguments, so the returned string can run or be nested without a
        // parameter array. The single result column is opened_subcats.
        String sql = " SELECT COUNT(*) AS opened_subcats" +
                " FROM " + TABLE +
                " WHERE " + OPENED + "=1" +
                " AND " + USER_ID + "=" + DatabaseUtils.sqlEscapeString(userId) +
                " AND " + PACK_ID + "=" + DatabaseUtils.sqlEscapeString(packId);

        return sql;
    }

    public static String getSubCatsToReviewQuery(String userId, String packId) {
        // Same shape as getOpenedSubCatsQuery, but it counts rows flagged for review into the
        // column subcats_to_review.
        String sql = " SELECT COUNT(*) AS subcats_to_review" +
                " FROM " + TABLE +
                " WHERE " + IS_TO_REVIEW + "=1" +
                " AND " + USER_ID + "=" + DatabaseUtils.sqlEscapeString(userId) +
                " AND " + PACK_ID + "=" + DatabaseUtils.sqlEscapeString(packId);

        return sql;
    }

    /**
     * Example: the first call for user u, pack p and subcategory s updates 0 rows, so a row with
     * opened=1 and is_to_review=0 is inserted. A later call for the same triple updates that row
     * and leaves is_to_review as it was.
     */
    public void setAsOpened(String userId, String packId, String subCatId) {
        ContentValues values = new ContentValues();
        values.put(OPENED, 1);
        int affectedRows = update(userId, packId, subCatId, values);
        if (affectedRows <= 0) {
            SubCategoryProgress scatProg = new SubCategoryProgress();
            scatProg.setUserId(userId);
            scatProg.setPackId(packId);
            scatProg.setSubCategoryId(subCatId);
            scatProg.setToReview(false);
            scatProg.setOpened(true);
            insert(scatProg);
        }
    }

    /**
     * On update only is_to_review is written, so opened keeps its value. On insert opened starts
     * as false. A call with isToReview false for a triple with no row still creates a row.
     */
    public void setAsToReview(String userId, String packId, String subCatId, boolean isToReview) {
        ContentValues values = new ContentValues();
        int isToReviewInt = UtilSQLite.getIntFromBoolean(isToReview);
        values.put(IS_TO_REVIEW, isToReviewInt);
        int affectedRows = update(userId, packId, subCatId, values);
        if (affectedRows <= 0) {
            SubCategoryProgress scatProg = new SubCategoryProgress();
            scatProg.setUserId(userId);
            scatProg.setPackId(packId);
            scatProg.setSubCategoryId(subCatId);
            scatProg.setToReview(isToReview);
            scatProg.setOpened(false);
            insert(scatProg);
        }
    }

    private int update(String userId, String packId, String subCatId, ContentValues values) {
        // Matches all three ids exactly and returns the number of rows changed, which is 0 when
        // the triple has no row.
        String whereClause = USER_ID + "=? AND " + PACK_ID + "=? AND " + SUBCAT_ID + "=?";
        String[] whereArgs = new String[]{userId, packId, subCatId};
        return mDatabase.update(TABLE, values, whereClause, whereArgs);
    }

    public long insert(SubCategoryProgress scatProg) {
        ContentValues values = getValues(scatProg);
        long rowId = mDatabase.insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing. That case is sent to
        // Crashlytics as a non-fatal exception, and -1 is still returned to the caller.
        if (rowId == -1) {
            String msg = "insert() - ERROR, couldnt insert row! " +
                    "userId: " + scatProg.getUserId() + " " +
                    "packId: " + scatProg.getPackId();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        } else {
            log.i("insert() - row inserted with id: " + rowId);
        }
        return rowId;
    }

    public int deleteAll(String userId) {
        // Removes every progress row for the user across all packs and returns how many rows were
        // deleted.
        int affctdRows = mDatabase.delete(TABLE, USER_ID + "=?", new String[]{userId});
        log.i("deleteAll() - userId: " + userId + " affectedRows: " + affctdRows);
        return affctdRows;
    }

    private ContentValues getValues(SubCategoryProgress scatProg) {
        ContentValues values = new ContentValues();
        values.put(USER_ID, scatProg.getUserId());
        values.put(SUBCAT_ID, scatProg.getSubCategoryId());
        values.put(PACK_ID, scatProg.getPackId());
        values.put(IS_TO_REVIEW, UtilSQLite.getIntFromBoolean(scatProg.isToReview()));
        values.put(OPENED, UtilSQLite.getIntFromBoolean(scatProg.isOpened()));
        return values;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have placed the cursor on
     * a row first.
     */
    private SubCategoryProgress buildSubCatProg(Cursor c) {
        SubCategoryProgress scatProg = new SubCategoryProgress();
        String userId = UtilSQLite.getString(c, USER_ID);
        scatProg.setUserId(userId);
        String subcatId = UtilSQLite.getString(c, SUBCAT_ID);
        scatProg.setSubCategoryId(subcatId);
        String packId = UtilSQLite.getString(c, PACK_ID);
        scatProg.setPackId(packId);
        boolean isToReview = UtilSQLite.getBoolean(c, IS_TO_REVIEW);
        scatProg.setToReview(isToReview);
        boolean opened = UtilSQLite.getBoolean(c, OPENED);
        scatProg.setOpened(opened);
        return scatProg;
    }

}
