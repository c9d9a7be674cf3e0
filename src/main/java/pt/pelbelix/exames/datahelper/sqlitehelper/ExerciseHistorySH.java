/*
 * Reads and writes exercise sessions in the exercise_history table, one row per session with user,
 * pack, correct and answered counts, creation time and an ended flag. Callers must call open()
 * before any query or write, since every method uses mDatabase, which open() fills from
 * DatabaseHelper, and close() afterwards. Rows read from cursors go through buildExerciseHistory,
 * which also works out the correct-to-answered ratio and a display date; writes build their
 * columns in getValues. getBestFromLast7Days loads its SQL from a string resource and binds the
 * user and pack ids into it with bindTemplate.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Accesses table exercise_history
 */
public class ExerciseHistorySH {
	
	public static final String TABLE = "exercise_history";
	
	public static final String ID = "id";
	public static final String USER_ID = "user_id";
	public static final String PACK_ID = "pack_id";	
	public static final String CORRECT_ANSWERS = "correct_answers";
	public static final String DONE_ANSWERS = "done_answers";
	public static final String CREATED_ON = "createdon";
	public static final String IS_ENDED = "is_ended";
	
	/**
	 * Null until open() is called; each query and write goes through it.
	 */
	private SQLiteDatabase mDatabase;
	private DatabaseHelper dbHelper;
	CrashLog log = CrashLog.build(getClass().getSimpleName());
	
	//////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
	public ExerciseHistorySH(Context appContext) {
		// The helper comes from DatabaseHelper.getInstance, the same call the other table classes
		// here use to reach the database.
		dbHelper = DatabaseHelper.getInstance(appContext);
	}
	
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}
	
	public void close() {
		dbHelper.closeDatabase();
	}
	
	/**
	 * Gets one ExerciseHistory given its id
	 * 
	 * @param exerciseHistId
	 * @return
	 */
	public ExerciseHistory get(int exerciseHistId) {
		// The int id goes into the SQL as a quoted literal rather than a bound argument; with no
		// matching row the method returns null.
		String sql = " SELECT * " +
				" FROM " + TABLE + 
				" WHERE " + ID + "='" + exerciseHistId + "'";
		
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		
		ExerciseHistory eh = ((UtilSQLite.isCursorEmpty(c)) ? null : buildExerciseHistory(c));
		c.close();
		return eh;
	}
	
	/**
	 * Gets all ExerciseHistories from userid and packid
	 * 
	 * @param userId
	 * @param packId
	 * @return
	 */
	public ArrayList<ExerciseHistory> getAll(String userId, String packId) {
		String sql = " SELECT * " +
				" FROM " + TABLE +
				" WHERE " + PACK_ID + "=?" +
				" AND " + USER_ID + "=?" +
				" ORDER BY " + CREATED_ON + " DESC";
		
		// Arguments are bound in placeholder order, pack first and then user, although the method
		// takes user first.
		Cursor c = query(sql, packId, userId);
		
		return buildArrayList(c);
	}
	
	/**
	 * From all the exercise sessions from the last 7 days FOR A GIVEN USER+PACK, 
	 * returns the one exercise with the BEST result
	 * @param userId
	 * @param packId
	 * @return
	 */
	public ExerciseHistory getBestFromLast7Days(String userId, String packId) {
		// The SQL text comes from a string resource; any [USER_ID] and [PACK_ID] markers in it
		// become bound arguments, in the order they occur.
		String template = dbHelper.getAppContext().getResources().getString(
				R.string.ExerciseHistory_getAllSessionsOrderedByDateDesc);
		ArrayList<String> args = new ArrayList<String>();
		String sql = bindTemplate(template, userId, packId, args);
		Cursor c = query(sql, args.toArray(new String[args.size()]));
		
		ExerciseHistory best7 = null;
		
		if (c.moveToFirst()) {
			do {
				String createdOn = UtilSQLite.getString(c, CREATED_ON);
				// Stops at the first row outside the last seven days, so the query must return
				// rows newest first; any in-window rows after an older one would otherwise be
				// skipped.
				if (!Utils.dateInLast7Days(createdOn)) break;
				
				// The first in-window row becomes the best even when it has no answers, giving a
				// result of 0.
				if (best7 == null) {
					best7 = buildExerciseHistory(c);
				} else {
					int correctAnswers = UtilSQLite.getInt(c, CORRECT_ANSWERS);
					int doneAnswers = UtilSQLite.getInt(c, DONE_ANSWERS);
					// Later rows with no answered questions are skipped, which also avoids
					// dividing by zero.
					if (doneAnswers > 0) {
						float result = (float) correctAnswers / doneAnswers;
						
						// Strictly greater, so on a tie the earlier row is kept. Example: best 3/5
						// = 0.6, a row with 4/5 = 0.8 replaces it, and a further 0.8 row does not.
						if (result > best7.getResult()) {
							best7 = buildExerciseHistory(c);
						}
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		return best7;
	}
	
	/**
	 * Diagnostic only: parses fixed dd/MM/yyyy strings, passes each to Utils.dateInLast7Days as
	 * epoch milliseconds in a string and logs the answer; no database rows are read. Non-lenient
	 * parsing makes an invalid day or month throw ParseException.
	 */
	public void getBestFromLast7DaysTest(String userId, String packId) throws ParseException {
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		sdf.setLenient(false);
		
		String dateStr = "05/03/2015";
		Date date = sdf.parse(dateStr);
		
		boolean isInLast7Days = Utils.dateInLast7Days("" + date.getTime());
		log.i("getBestFromLast7DaysTest() - 05/03/2015 isInLast7Days: " + isInLast7Days);
		
		dateStr = "02/01/2013";
		date = sdf.parse(dateStr);
		
		isInLast7Days = Utils.dateInLast7Days("" + date.getTime());
		log.i("getBestFromLast7DaysTest() - 02/01/2013 isInLast7Days: " + isInLast7Days);
		
		dateStr = "15/03/2015";
		date = sdf.parse(dateStr);
		
		isInLast7Days = Utils.dateInLast7Days("" + date.getTime());
		log.i("getBestFromLast7DaysTest() - 15/03/2015 isInLast7Days: " + isInLast7Days);
		
		dateStr = "19/03/2015";
		date = sdf.parse(dateStr);
		
		isInLast7Days = Utils.dateInLast7Days("" + date.getTime());
		log.i("getBestFromLast7DaysTest() - 19/03/2015 isInLast7Days: " + isInLast7Days);
	}
	
	/**
	 * Gets the most recent (max one) session that is not ended
	 * 
	 * @param packId
	 * @param userId
	 * @return
	 */
	public ExerciseHistory getOpenSession(String packId, String userId) {
		// Descending creation time with LIMIT 1 returns only the newest session not yet ended;
		// older open ones are not returned.
		String sql = " SELECT * " +
				" FROM " + TABLE + 
				" WHERE " + PACK_ID + "=?" +
				" AND " + USER_ID + "=?" +
				" AND " + IS_ENDED + "=0" +	
				" ORDER BY " + CREATED_ON + " DESC LIMIT 1";
		
		Cursor c = query(sql, packId, userId);
		
		ExerciseHistory eh = ((UtilSQLite.isCursorEmpty(c)) ? null : buildExerciseHistory(c));
		c.close();
		return eh;
	}
	
	/**
	 * INSERT ExerciseHistory row in table
	 * 
	 * @param eh
	 * @return rowId
	 */
	public int insert(ExerciseHistory eh) {
		// With isInsert true the id is left out, so the database assigns it.
		ContentValues values = getValues(eh, true);
		// SQLiteDatabase.insert returns the new rowid or -1 on failure; the long is cast to int
		// for callers.
		int rowId = (int) mDatabase.insert(TABLE, null, values);
		if (rowId == -1)
			log.e("insert() - ERROR, couldnt insert row! userId: " + eh.getUserId() + " packId: " + eh.getPackId());
		else 
			log.i("insert() - row inserted with id: " + rowId);
		
		return rowId;
	}
	
	/**
	 * updates user exercise record with correctCount and totalCount
	 * @param exerciseHistId
	 * @param newCorrectCount
	 * @param newTotalCount
	 */
	public void updateCorrectAndTotalCounts(int exerciseHistId, int newCorrectCount, int newTotalCount) {
		// Reads the whole row first so update rewrites every column with its stored values plus
		// the new counts; the id must exist, since get returns null for a missing row.
		ExerciseHistory currentEH = get(exerciseHistId);
		currentEH.setCorrectAnswers(newCorrectCount);
		currentEH.setDoneAnswers(newTotalCount);
		update(currentEH);
	}
	
	/**
	 * Changes all exercise sessions of a given pack to a state = "ended"
	 * @param packId
	 */
	public void markAllSessionsAsEnded(String packId) {
		ContentValues values = new ContentValues();
		values.put(IS_ENDED, 1);
		// Matches on pack only, so the sessions of every user on that pack are ended.
		int affectedRows = mDatabase.update(TABLE, values, 
											PACK_ID + "=?", 
											new String[] { packId });
		if (affectedRows == 0)
			log.i("markAllSessionsAsEnded() - ERROR, no rows were affected! packId: " + packId);
		else
			log.i("markAllSessionsAsEnded() - " + affectedRows + " sessions of packId: " + packId + " were ended!");
	}
	
	/**
	 * Updates the ExerciseHistory row with the same id
	 * 
	 * @param eh
	 */
	public void update(ExerciseHistory eh) {
		// The id is included, so it is rewritten with its own value; the WHERE picks the row by
		// the same id.
		ContentValues values = getValues(eh, false);
		
		// UPDATE
		int affectedRows = mDatabase.update(	TABLE, 
											values, 
											ID + "=?", 
											new String[] { String.valueOf(eh.getId()) });
		if (affectedRows == 0)
			log.e("update() - ERROR, no rows were affected! userId: " + eh.getUserId() + " packId: " + eh.getPackId());
		else
			log.i("update() - Record updated, id: " + eh.getId());
	}
	
	/**
	 * Deletes ALL records with the given userId
	 * 
	 * @param userId
	 * @return
	 */
	public int deleteAll(String userId) {
		int affctdRows = mDatabase.delete(	TABLE, 
											USER_ID + "=?", 
											new String[] { userId });
		
		log.i("deleteAll() - userId: " + userId + " affectedRows: " + affctdRows);
		
		return affctdRows;
	}
	
	//////////////////////////////////////////////////////

	private Cursor query(String sql, String... args) {
		// Leaves the cursor on its first row; callers that loop call moveToFirst again, which
		// returns to the same row.
		Cursor c = mDatabase.rawQuery(sql, args);
		c.moveToFirst();
		return c;
	}

	private static String bindTemplate(String template, String userId, String packId, ArrayList<String> args) {
		StringBuilder sql = new StringBuilder();
		int pos = 0;
		while (true) {
			int u = template.indexOf("[USER_ID]", pos);
			int p = template.indexOf("[PACK_ID]", pos);
			if (u < 0 && p < 0) break;
			// Takes whichever marker appears first; both markers are nine characters long, so one
			// length serves both.
			boolean isUser = u >= 0 && (p < 0 || u < p);
			int start = isUser ? u : p;
			int end = start + "[USER_ID]".length();
			// If the marker is wrapped in single quotes, the quotes are dropped too, because a
			// bound ? inside a string literal would not be a parameter. start > pos keeps the
			// opening quote within the text not yet copied, and end < length keeps charAt in
			// range. Example: user_id='[USER_ID]' AND pack_id='[PACK_ID]' becomes user_id=? AND
			// pack_id=? with args userId, packId.
			if (start > pos && end < template.length()
					&& template.charAt(start - 1) == '\'' && template.charAt(end) == '\'') {
				start--;
				end++;
			}
			sql.append(template, pos, start).append('?');
			args.add(isUser ? userId : packId);
			pos = end;
		}
		// Copies the text after the last marker, or the whole template when it has none.
		sql.append(template.substring(pos));
		return sql.toString();
	}

	/**
	 * Builds ArrayList from cursor
	 * 
	 * @param c
	 * @return List
	 **/
	private ArrayList<ExerciseHistory> buildArrayList(Cursor c) {
		ArrayList<ExerciseHistory> ehs = new ArrayList<ExerciseHistory>();

		// Closes the cursor it is given, so callers must not use it afterwards.
		if (c.moveToFirst()) {
			do {
				ExerciseHistory eh = buildExerciseHistory(c);
				ehs.add(eh);
			} while (c.moveToNext());
		}
		c.close();
		return ehs;
	}
	
	/** 
	 * Build ExerciseHistory object using cursor
	 *
	 * @param c
	 * @return ExerciseHistory
	 */
	private ExerciseHistory buildExerciseHistory(Cursor c) {
		// Reads the cursor's current row; it neither moves nor closes the cursor.
		ExerciseHistory eh = new ExerciseHistory();
		
		int id = UtilSQLite.getInt(c, ID);
		eh.setId(id);
		
		String userId = UtilSQLite.getString(c, USER_ID);
		eh.setUserId(userId);
		
		String packId = UtilSQLite.getString(c, PACK_ID);
		eh.setPackId(packId);
		
		int correctAnswers = UtilSQLite.getInt(c, CORRECT_ANSWERS);
		eh.setCorrectAnswers(correctAnswers);
		
		int doneAnswers = UtilSQLite.getInt(c, DONE_ANSWERS);
		eh.setDoneAnswers(doneAnswers);
		
		String createdOn = UtilSQLite.getString(c, CREATED_ON);
		eh.setCreatedOn(createdOn);
		
		boolean isEnded = UtilSQLite.getBoolean(c, IS_ENDED);
		eh.setEnded(isEnded);
		
		// Computed after both counts are set, since getResult reads them from eh.
		float result = getResult(eh);
		eh.setResult(result);
		
		String formattedDate = Utils.getHistoryFormattedDate(createdOn);
		eh.setFormattedDate(formattedDate);
		
		return eh;
	}
	
	/**
	 * Gets the result, correct/total, as a fraction (0 when nothing was answered).
	 * @param eh
	 * @return
	 */
	private float getResult(ExerciseHistory eh) {
		// Example: 7 correct of 10 answered gives 0.7; 0 answered gives 0 instead of the NaN that
		// float 0/0 would produce.
		return ((eh.getDoneAnswers() == 0) ? 0 
				: (float) eh.getCorrectAnswers() / eh.getDoneAnswers());
	}
	
	/**
	 * Converts ExerciseHistory object to ContentValues
	 * 
	 * @param eh
	 * @param isInsert
	 * @return
	 */
	private ContentValues getValues(ExerciseHistory eh, boolean isInsert) {
		ContentValues values = new ContentValues();
		
		if (!isInsert)
			values.put(ID, eh.getId());
		
		values.put(USER_ID, eh.getUserId());
		values.put(PACK_ID, eh.getPackId());
		values.put(CORRECT_ANSWERS, eh.getCorrectAnswers());
		values.put(DONE_ANSWERS, eh.getDoneAnswers());
		values.put(CREATED_ON, eh.getCreatedOn());
		// Stored as an integer flag, which the is_ended=0 test in getOpenSession relies on.
		values.put(IS_ENDED, UtilSQLite.getIntFromBoolean(eh.isEnded()));
		
		return values;
	}

}
