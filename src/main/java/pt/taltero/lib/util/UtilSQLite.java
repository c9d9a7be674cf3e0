package pt.taltero.lib.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.lib.interfaces.SQLiteQueryableFragment;
import pt.taltero.lib.tasks.SQLiteQueryTask;

public class UtilSQLite {
	
	private static final String TAG = UtilSQLite.class.getSimpleName();
	
	public static int getInt(Cursor c, String key){
		// getColumnIndex returns -1 for an unknown column, which makes the read below fail.
		int index = c.getColumnIndex(key);
		return c.getInt(index);
	}
	
	public static String getString(Cursor c, String key){
		int index = c.getColumnIndex(key);
		return c.getString(index);
	}
	
	public static boolean getBoolean(Cursor c, String key){
		int index = c.getColumnIndex(key);
		int num = c.getInt(index);		
		return getBooleanFromInt(num);
	}
	
	public static Cursor queryDB(SQLiteDatabase db, String sqlQuery) {		
		Show.i(TAG, "query() - Query: " + sqlQuery );
		Cursor c = db.rawQuery(sqlQuery, null);
		// The cursor is left on the first row, so callers can read it at once. For an empty result
		// it stays before the first row.
		c.moveToFirst();		

		return c;
	}
	
	
	public static boolean isCursorEmpty(Cursor c){
		// Moves the cursor back to the first row as a side effect.
		return (!c.moveToFirst() || c.getCount() == 0);
	}
	
	/**
	 * Cria uma AsyncTask que faz o query desejado para o fragment
	 * @param f
	 * @param taskId
	 */
	public static void query(SQLiteQueryableFragment f, int taskId){
		SQLiteQueryTask queryTask = 
				new SQLiteQueryTask(f, taskId);
		queryTask.execute();
	}
	
	public static void executeQueryTask(SQLiteQueryableFragment f, int taskId){
		SQLiteQueryTask queryTask = 
				new SQLiteQueryTask(f, taskId);
		queryTask.execute();
	}
	
	/**
	 * Returns an intrger that is compatible with sqlites' values.
	 * Needed to do a insert on a db table that has a boolean value.
	 */
	public static int getIntFromBoolean(boolean bool){
		return (!bool)?0:1;
	}
	
	public static boolean getBooleanFromInt(int value){
		return (value!=0);
	}
	
    /**
     * Insert or update a row values if exists in database
     * 
     * @param mDatabase
     * @param tableName
     * @param values
     */
	public static long insertOrUpdate(SQLiteDatabase mDatabase, String tableName, ContentValues values) {
		// CONFLICT_REPLACE deletes the conflicting row and inserts a new one, so columns missing
		// from values are not kept from the old row. Returns the row id, or -1 on error.
		return mDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

}
