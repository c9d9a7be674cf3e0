/*
 * Reads and writes subcategory rows (id, category_id, name) and maps them to SubCategory objects.
 * mDatabase is set only by open(), so open() must run before any other call. Lookups go through
 * query(), which puts the cursor on the first row, and buildSubCategory then reads the columns.
 * getSubCats turns a list of subcategory ids into review rows by looking up each name in turn.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.pelbelix.exames.models.SubCatId;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.SubjectToReviewRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilSQLite;

public class SubCategorySH {

    private static final String TAG = SubCategorySH.class.getSimpleName();
    private static final String TABLE = "subcategory";
    private static final String CATEGORY_ID = "category_id";
    private static final String NAME = "name";

    private DatabaseHelper dbHelper;
    // Database fields
    private SQLiteDatabase mDatabase;

    private CrashLog log = new CrashLog(TAG);

    public SubCategorySH(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns null when no subcategory has this id; otherwise builds from the first row.
     */
    public SubCategory get(String subCategoryId) {
        String sql = " SELECT * FROM subcategory" +
                " WHERE id=?";
        Cursor c = query(sql, subCategoryId);

        if (UtilSQLite.isCursorEmpty(c)) {
            return null;
        } else {
            return buildSubCategory(c);
        }
    }


    /**
     * Returns an empty list when the category has no subcategories.
     */
    public ArrayList<SubCategory> getSubCatListByCatId(String catId) {
        log("getCatListByProjectId() - catId: " + catId);
        String sqlQuery = " SELECT * FROM " + TABLE +
                " WHERE category_id=?";

        Cursor c = query(sqlQuery, catId);
        return buildSubCategoryArray(c);
    }

    /**
     * Runs one query per id, so n ids cost n queries. Output order follows the input list, and
     * each row carries a fixed count of 1.
     */
    public ArrayList<SubjectToReviewRow> getSubCats(ArrayList<SubCatId> scatIdsToReview) {
        ArrayList<SubjectToReviewRow> rows = new ArrayList<>();
        for (SubCatId scatId : scatIdsToReview) {
            String sql = "SELECT " + NAME +
                    " FROM " + TABLE +
                    " WHERE id=?";
            Cursor c = query(sql, String.valueOf(scatId.getId()));
            String name = UtilSQLite.getString(c, NAME);
            // Each per-id cursor is closed inside the loop, right after its name is read.
            c.close();
            SubjectToReviewRow row = new SubjectToReviewRow(name, 1);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The id is written with the literal column name "id", since this class has no constant for
     * it.
     */
    public void add(SubCategory subCat) {
        ContentValues values = new ContentValues();
        values.put("id", subCat.getId());
        values.put(CATEGORY_ID, subCat.getCategoryId());
        values.put(NAME, subCat.getName());
        UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
    }

    private SubCategory buildSubCategory(Cursor c) {
        String id = UtilSQLite.getString(c, "id");
        String categoryId = UtilSQLite.getString(c, CATEGORY_ID);
        String name = UtilSQLite.getString(c, NAME);
        SubCategory subCat = new SubCategory();
        subCat.setId(id);
        subCat.setCategoryId(categoryId);
        subCat.setName(name);
        return subCat;
    }

    private ArrayList<SubCategory> buildSubCategoryArray(Cursor c) {
        ArrayList<SubCategory> scats = new ArrayList<>();

        // query() has already moved to the first row; moveToFirst runs again here to test for an
        // empty result before the do-while loop, which builds one SubCategory per row. The cursor
        // is closed afterwards.
        if (c.moveToFirst()) {
            do {
                SubCategory scat = buildSubCategory(c);
                scats.add(scat);
            } while (c.moveToNext());
        }

        c.close();
        return scats;
    }

    private Cursor query(String sql, String... args) {
        Cursor c = mDatabase.rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }

    private void log(String text) {
        Show.i(TAG, text);
    }

    private void loge(String text) {
        Show.e(TAG, text);
    }


}
