/*
 * Keeps session settings and logged users in one session_setting table, where row setting_id 1
 * holds the token and every other row is a user. The create SQL seeds that token row, so getToken
 * and setToken, which only read and update row 1, can find it. The user queries exclude it with
 * setting_id<>1. open() must run before any query or write.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.pelbelix.exames.models.User_old;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Settings, saved between sessions (logged users)
 */

public class SessionSettingSQLiteHelper
{
	private static final String			TABLE				= "session_setting";
	
	private static final String			TAG					= SessionSettingSQLiteHelper.class.getSimpleName();
	
	private DatabaseHelper				dbHelper;
	private SQLiteDatabase				mDatabase;
	
	public static final String getCreateTableSQL()
	{
		// Returns the CREATE TABLE statement, a newline and the insert of the token row, all as
		// one string.
		String sql = "CREATE TABLE " + TABLE + " (setting_id INTEGER PRIMARY KEY NOT NULL, name TEXT, value TEXT, internal_id INTEGER, server_id INTEGER, "
				+ "username TEXT, password TEXT, first_name TEXT, surname TEXT, other_names TEXT, school TEXT";
		sql += ");";
		
		sql += "\n";
		sql += getInsertEmptyTokenSQL();
		
		Show.i(TAG, "getCreateTableSQL() - sql: " + sql);
		
		return sql;
	}
	
	private static String getInsertEmptyTokenSQL()
	{
		// Only setting_id and name are filled in, so value stays NULL until setToken runs.
		return " INSERT INTO " + TABLE + " (setting_id,name ) VALUES " + " (1,'token' )";
	}
	
	public static String getDropTableSQL()
	{
		return "DROP TABLE IF EXISTS " + TABLE;
	}
	
	public SessionSettingSQLiteHelper(final Context appContext)
	{
		this.dbHelper = DatabaseHelper.getInstance(appContext);
	}
	
	public void open() throws SQLException
	{
		mDatabase = dbHelper.openDatabase();
	}
	
	public void close()
	{
		dbHelper.closeDatabase();
	}
	
	public String getToken()
	{
		log("getToken()");
		
		String token;
		
		String sqlQuery = " SELECT * FROM " + TABLE + " WHERE setting_id=1 LIMIT 1";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		// A missing token row gives "" here; the seeded row with no value yet gives whatever
		// UtilSQLite.getString returns for NULL.
		if (UtilSQLite.isCursorEmpty(c))
		{
			loge("getToken() - ERROR, cursor is empty");
			token = "";
		}
		else
		{
			token = UtilSQLite.getString(c, "value");
		}
		
		return token;
	}
	
	public void setToken(final String token)
	{
		log("setToken()");
		
		ContentValues values = new ContentValues();
		values.put("value", token);
		
		String whereClause = "setting_id=1";
		
		loge(TABLE + whereClause);
		
		// This only updates; if row 1 does not exist, no row changes and the token is not stored.
		mDatabase.update(TABLE, values, whereClause, null);
	}
	
	public User_old getLoggedUser()
	{
		log("getLoggedUser()");
		
		// Reads whichever user row SQLite returns first, with no ordering; the setting_id 1 row
		// holds the token, not a user.
		String sqlQuery = " SELECT * FROM " + TABLE + " WHERE setting_id<>1 LIMIT 1";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		if (UtilSQLite.isCursorEmpty(c))
		{
			return null;
		}
		else
		{
			return buildUser(c);
		}
	}
	
	public void insertUser(final User_old user)
	{
		// setting_id is not supplied, so SQLite assigns the next rowid: with only the token row at
		// 1, the first user gets 2, which keeps users apart from the token row. internal_id is not
		// set either and is stored as NULL.
		ContentValues values = new ContentValues();
		values.put("server_id", user.getServerId());
		values.put("username", user.getUsername());
		values.put("name", user.getName());
		values.put("first_name", user.getFirstName());
		values.put("surname", user.getSurname());
		values.put("other_names", user.getOtherNames());
		values.put("school", user.getSchool());
		
		// The password is not kept; the insert result is not checked.
		mDatabase.insert(TABLE, null, values);
		log("insertUser() - Record inserted!");
		user.show();
	}
	
	private User_old buildUser(final Cursor c)
	{
		int internalId = UtilSQLite.getInt(c, "internal_id");
		int serverId = UtilSQLite.getInt(c, "server_id");
		String username = UtilSQLite.getString(c, "username");
		String password = UtilSQLite.getString(c, "password");
		String name = UtilSQLite.getString(c, "name");
		String firstName = UtilSQLite.getString(c, "first_name");
		String surname = UtilSQLite.getString(c, "surname");
		String otherNames = UtilSQLite.getString(c, "other_names");
		String school = UtilSQLite.getString(c, "school");
		
		User_old user = new User_old();
		user.setInternalId(internalId);
		user.setServerId(serverId);
		user.setUsername(username);
		user.setPassword(password);
		user.setName(name);
		user.setFirstName(firstName);
		user.setSurname(surname);
		user.setOtherNames(otherNames);
		user.setSchool(school);
		
		return user;
	}
	
	public int countLoggedUsers()
	{
		Cursor c = getAllLoggedUsersCursor();
		// Counts every non-token row through the shared query and closes the cursor afterwards.
		int count = c.getCount();
		c.close();
		Show.i(TAG, "countLoggedUsers() - count: " + count);
		
		return count;
	}
	
	public Cursor getAllLoggedUsersCursor()
	{
		// The caller owns the returned cursor and must close it.
		String sqlQuery = " SELECT * FROM " + TABLE + " WHERE setting_id<>1";
		return UtilSQLite.queryDB(mDatabase, sqlQuery);
	}
	
	private void log(final String text)
	{
		Show.i(TAG, text);
	}
	
	private void loge(final String text)
	{
		Show.e(TAG, text);
	}
	
}
