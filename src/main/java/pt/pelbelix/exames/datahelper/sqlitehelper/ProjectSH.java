/*
 * Stores projects in the project table and links each one to a pack through the project_pack
 * table. addProject writes the project row first and then the pack link, both through
 * UtilSQLite.insertOrUpdate. buildProject turns a cursor row back into a Project. open() must run
 * before addProject, since it fills mDatabase from DatabaseHelper.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.pelbelix.exames.models.Project;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Accesses tables project and project_pack
 */
public class ProjectSH {
	public static final String TABLE = "project";
	/**
	 * Same table and column names as in ProjectPackSH.
	 */
	public static final String TABLE_PROJECT_PACK_ASSOC = "project_pack";
	public static final String TABLE_PROJECT_PACK_ASSOC_PACK_ID = "pack_id";
	public static final String TABLE_PROJECT_PACK_ASSOC_PROJECT_ID = "project_id";

	public static final String ID = "id";
	public static final String NAME = "name";
	
	private static final String TAG = ProjectSH.class.getSimpleName();
	
	private SQLiteDatabase mDatabase;
	private DatabaseHelper dbHelper;
	
	//////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
	public ProjectSH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}
	
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}
	
	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * INSERT OR UPDATE row in table
	 * 
	 * @param proj
	 * @param packId
	 */
	public void addProject(Project proj, String packId) {
		ContentValues values = new ContentValues();
		values.put(ID, proj.getId());
		values.put(NAME, proj.getName());

		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);

		// Add relation in TABLE_PROJECT_PACK_ASSOC
		ContentValues values_assoc = new ContentValues();
		values_assoc.put(TABLE_PROJECT_PACK_ASSOC_PACK_ID, packId);
		values_assoc.put(TABLE_PROJECT_PACK_ASSOC_PROJECT_ID, proj.getId());

		// Runs after the project row is written; the link row pairs the given packId with the
		// project's id.
		UtilSQLite.insertOrUpdate(mDatabase, TABLE_PROJECT_PACK_ASSOC, values_assoc);
	}

	/**
	 * Build Project object using cursor
	 * 
	 * @param c
	 * @return Project project
	 */
	private Project buildProject(Cursor c) {
		// Reads the current cursor row without moving or closing it.
		String id = UtilSQLite.getString(c, ID);
		String name = UtilSQLite.getString(c, NAME);

		Project proj = new Project();
		proj.setId(id);
		proj.setName(name);

		return proj;
	}

	private void log(String text) {
		Show.i(TAG, text);
	}

	@SuppressWarnings("unused")
	private void loge(String text) {
		Show.e(TAG, text);
	}
}
