/*
 * Process-wide SQLiteOpenHelper that hands every data helper one shared writable connection,
 * counting opens so the connection is closed only when the last user releases it. The schema is
 * built by running the create script under the sql directory. Any version change runs the drop
 * script and then recreates everything, so stored data is discarded. Callers get the helper with
 * getInstance, then call openDatabase and closeDatabase in pairs.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilsDB;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper sInstance;	
	CrashLog log = CrashLog.build(DatabaseHelper.class.getSimpleName());

	// --- Constant vars --- //
	public static final String DATABASE_NAME = "porto_editora";
	private static final String SQL_DIR = "sql";
	private static final String CREATE_PATH = SQL_DIR + "/create.sql";
	private static final String DROP_PATH = SQL_DIR + "/drop.sql";
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes and recreates all tables.
	 */
	private static final int DATABASE_VERSION = 62;

	// Keep track of how many times the database is being open.
	private static AtomicInteger mOpenCounter = new AtomicInteger();

	// The database.
	private SQLiteDatabase mDatabase;

	// Context.
	private Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * Synchronized so that two threads cannot create two instances; the context from the first
	 * call is kept and later ones are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context appContext) {
		if (sInstance == null) {
			sInstance = new DatabaseHelper(appContext);
		}

		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener creates the connection. For example, open, open gives a count of 2
		// with the same database, close leaves 1 and keeps it open, and a further close reaches 0
		// and closes it.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = sInstance.getWritableDatabase();
		}

		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UtilsDB.executeSqlScript(appContext, db, CREATE_PATH);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade() - updating form version: " + oldVersion + " to version: " + newVersion);
		// The versions are only logged; every upgrade resets the schema.
		resetDBInternal(db);
	}

	/**
	 * Clears DB. Runs the drop script and then recreates all tables.
	 */
	private void resetDBInternal(SQLiteDatabase db) {

		// The drop runs first so that the create script starts from an empty schema.
		UtilsDB.executeSqlScript(appContext, db, DROP_PATH);

		onCreate(db);
	}

	public void resetDB() {
		// Uses the connection set by openDatabase, so openDatabase must have been called first.
		resetDBInternal(mDatabase);
	}

	/*****************************
	 * ----- functional -------
	 *****************************/
	private void log(String text) {
		log.i(text);
	}

	@SuppressWarnings("unused")
	private void loge(String text) {
		log.e(text);
	}

	/*****************************
	 * ------ Getters ------
	 *****************************/
	public Context getAppContext() {
		return appContext;
	}

}
