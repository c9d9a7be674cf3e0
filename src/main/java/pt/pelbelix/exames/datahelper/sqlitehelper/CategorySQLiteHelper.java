/*
 * Reads and writes rows of the category table (id, project_id, name) through the shared
 * DatabaseHelper and turns each row into a Category. Call open() before any query or insert,
 * because mDatabase is only set there, and pair it with one close(), since DatabaseHelper counts
 * opens. The queries quote each value with DatabaseUtils.sqlEscapeString. getCategory and
 * getCatListByProjectId both return null when no row matches, so callers must check for null.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.pelbelix.exames.models.Category;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilSQLite;

public class CategorySQLiteHelper {
	private static final String TAG = CategorySQLiteHelper.class.getSimpleName();

	// DataBase Table Name:
	public static final String TABLE = "category";
	public static final String ID = "id";
	public static final String PROJ_ID = "project_id";
	public static final String NAME = "name";

	// DataBase Helpers:
	private DatabaseHelper dbHelper;
	private SQLiteDatabase mDatabase;

	/**
	 * Constructor.
	 * 
	 * @param appContext
	 */
	public CategorySQLiteHelper(Context appContext) {
		// Every helper gets the same DatabaseHelper instance, so they all share one connection.
		dbHelper = DatabaseHelper.getInstance(appContext);
	}

	/**
	 * Open DataBase.
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Each call raises DatabaseHelper's open count and needs a matching close().
		mDatabase = dbHelper.openDatabase();
	}

	/** Close DataBase. */
	public void close() {
		dbHelper.closeDatabase();
	}

	/** Gets category from DB. */
	public Category getCategory(String categoryId) {

		log("getCategory() - categoryId: " + categoryId);

		// String.valueOf turns a null id into the text "null", so a null id matches only a row
		// whose id is the string 'null'.
		final String sqlQuery = " SELECT * FROM " + TABLE + " WHERE " + ID + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(categoryId));
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);

		// The cursor is closed on both paths; a single Category is built from whatever row the
		// cursor is on.
		Category category = UtilSQLite.isCursorEmpty(c) ? null : buildCategory(c);
		c.close();
		return category;
	}

	/** Gets category list from DB. */
	public ArrayList<Category> getCatListByProjectId(String projectId) {
		
		log("getCatListByProjectId() - projectId: " + projectId);
		
		final String sqlQuery = " SELECT * FROM " + TABLE + " WHERE " + PROJ_ID + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(projectId));
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		
		// Returns null for no rows rather than an empty list; on the non-empty path
		// buildCategoryArray closes the cursor.
		return UtilSQLite.isCursorEmpty(c) ? null : buildCategoryArray(c);
	}

	/** Add category at DB. */
	public void addCategory(Category cat) {
		ContentValues values = new ContentValues();	
		
		values.put(ID, cat.getId());
		values.put(PROJ_ID, cat.getProjectId());
		values.put(NAME, cat.getName());

		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
	}

	/** Build Category from the current Cursor row. */
	public static Category buildCategory(Cursor c) {
		final String id = UtilSQLite.getString(c, ID);
		final String projectId = UtilSQLite.getString(c, PROJ_ID);
		final String name = UtilSQLite.getString(c, NAME);

		Category cat = new Category();
		cat.setId(id);
		cat.setProjectId(projectId);
		cat.setName(name);

		return cat;
	}

	/** Build Category list from Cursor. */
	public static ArrayList<Category> buildCategoryArray(Cursor c) {
		ArrayList<Category> cats = new ArrayList<Category>();

		// moveToFirst is false for an empty cursor, so that case yields an empty list.
		if (c.moveToFirst()) {
			do {
				final Category cat = buildCategory(c);
				cats.add(cat);

			} while (c.moveToNext());
		}

		// Closes the cursor it was given, so callers must not use it afterwards.
		c.close();
		
		return cats;
	}

	private void log(String text) {
		Show.i(TAG, text);
	}

	@SuppressWarnings("unused")
	private void loge(String text) {
		Show.e(TAG, text);
	}
}
