package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.models.ExamSession;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.UtilsDB;
import pt.taltero.lib.util.UtilSQLite;

/**
 * @brief Exam History (stores each of the user's Exam session results  for a pack)
 * 
 */
public class ExamHistorySH {
	/**
	 * Column names for the exam_history table; the sessions query resources also read CREATED_ON
	 * and SCORE by these names.
	 */
	public static final String TABLE = "exam_history";
	public static final String ID = "id";
	public static final String PACK_ID = "pack_id";
	public static final String EXAM_ID = "exam_id";
	public static final String USER_ID = "user_id";
	public static final String SCORE = "score";
	public static final String CREATED_ON = "createdon";

	private SQLiteDatabase mDatabase;
	CrashLog log = CrashLog.build(getClass().getSimpleName());
	private DatabaseHelper dbHelper;

	public ExamHistorySH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}

	/**
	 * Must be called before any query; every method here uses mDatabase, which stays null until
	 * open() runs.
	 */
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}

	/**
	 * Hands the close to the shared DatabaseHelper rather than closing mDatabase directly, so it
	 * should pair with one earlier open().
	 */
	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Returns an ExamHistory from its id
	 * 
	 * @param examHistId
	 * @return
	 */
	public ExamHistory get(long examHistId) {
		// The numeric id is quoted as a string literal; the long comes from Java, so no quote
		// inside it can end the literal.
		String sql = " SELECT * " + " FROM " + TABLE + " WHERE " + ID + "='"
				+ examHistId + "'";

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		// The cursor is handed to buildExamHistory, so it has to be positioned on its first row by
		// queryDB or isCursorEmpty.
		ExamHistory eh = UtilSQLite.isCursorEmpty(c) ? null : buildExamHistory(c);
		c.close();
		return eh;
	}

	/**
	 * Returns an ArrayList of ExamSession objects (info from a previous exam session, e.g. score, date)
	 * 
	 * @param userId
	 * @param packId
	 * @return
	 */
	public ArrayList<ExamSession> getAllSessions(String userId, String packId) {
		// fetch the query
		Context appCtx = dbHelper.getAppContext();
		// The query text lives in a string resource, and the [USER_ID] and [PACK_ID] placeholders
		// are filled in textually below.
		String sql = appCtx.getResources().getString(
				R.string.ExamHistory_getAllSessions);
		sql = UtilsDB.replaceInQuery(sql, "[USER_ID]", userId);
		sql = UtilsDB.replaceInQuery(sql, "[PACK_ID]", packId);

		// get the query rows
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		return buildExamSessionsArrayList(c);
	}

	/**
	 * Returns the most recent ExamHistory before the current one (the one whose date is the
	 * start date of the Exam being done)
	 * 
	 * @param examId
	 * @param userId
	 * @param packId
	 * @return
	 */
	public ExamHistory getLastSession(String examId, String userId,
			String packId) {
		// Opens a second helper on the same DatabaseHelper; its close() runs before this helper's
		// own query below, so the order of the open and close calls matters.
		ExamProgressSH progHelper = new ExamProgressSH(dbHelper.getAppContext());
		progHelper.open();

		// need the most recent date, to not get that as the last
		ExamProgress currentExamProg = progHelper.get(
				userId, examId, packId);
		progHelper.close();

		// With no progress row for this user, exam and pack, no session is left out.
		String currentExamDate = currentExamProg != null ? currentExamProg.getStartDate() : "";

		// get last
		String sql = " SELECT * FROM " + TABLE + " WHERE " + USER_ID + "='"
				+ escapeSql(userId) + "' AND " + PACK_ID + "='" + escapeSql(packId) + "' AND "
				+ EXAM_ID + "='" + escapeSql(examId) + "' AND " + CREATED_ON + "!='"
				+ escapeSql(currentExamDate) + "' ORDER BY " + CREATED_ON + " DESC "
				+ "LIMIT 1";

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		return UtilSQLite.isCursorEmpty(c) ? null : buildExamHistory(c);
	}

	/**
	 * Goes through all the previous ExamHistory sessions, and returns the one in the last 7 days
	 * with the best classification
	 * @param userId
	 * @param packId
	 * @return
	 */
	public ExamHistory getBestFromLast7Days(String userId, String packId) {
		// get the query
		String sql = dbHelper.getAppContext().getResources().
			getString(R.string.ExamHistory_getAllSessionsOrderedByDateDesc);
		// The loop relies on this query returning rows newest first, which is what makes the early
		// break below valid.
		sql = UtilsDB.replaceInQuery(sql, "[USER_ID]", userId);
		sql = UtilsDB.replaceInQuery(sql, "[PACK_ID]", packId);

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		ExamHistory best7 = null;

		// read each date in the query, and check if its within 7 days from now
		if(c.moveToFirst()) {
			do {
				// Rows are read in date order, descending, so the first one outside the window
				// means every later one is outside too.
				String createdOn = UtilSQLite.getString(c, CREATED_ON);
				// if its outside 7 days, leave
				if(!Utils.dateInLast7Days(createdOn)) {
					break;
				}

				// The first row in the window seeds best7 and later rows replace it only on a
				// strictly higher score, so on a tie the newest row is kept; with scores 70, 80,
				// 80 read newest first, the first 80 is returned.
				if(best7 == null) {
					// first
					best7 = buildExamHistory(c);
				} else {
					// check score
					int score = UtilSQLite.getInt(c, SCORE);
					if(score > best7.getScore()) {
						// better
						best7 = buildExamHistory(c);
					}
				}
			} while(c.moveToNext());
		}

		// Returns null when there are no rows or when the newest one is already older than seven
		// days.
		c.close();
		return best7;
	}

	/**
	 * Builds the ExamHistory object after all the cursor's data has been read
	 * 
	 * @param c
	 * @return
	 */
	private ExamHistory buildExamHistory(Cursor c) {
		// Reads the row at the cursor's current position and leaves the cursor open.
		ExamHistory examHist = new ExamHistory();

		// id
		int id = UtilSQLite.getInt(c, ID);
		examHist.setId(id);
		// exam id
		String examId = UtilSQLite.getString(c, EXAM_ID);
		examHist.setExamId(examId);
		// pack id
		String packId = UtilSQLite.getString(c, PACK_ID);
		examHist.setPackId(packId);
		// user id
		String userId = UtilSQLite.getString(c, USER_ID);
		examHist.setUserId(userId);
		// created on
		String createdOn = UtilSQLite.getString(c, CREATED_ON);
		examHist.setCreatedOn(createdOn);
		// score
		int score = UtilSQLite.getInt(c, SCORE);
		examHist.setScore(score);

		return examHist;
	}

	/**
	 * Inserts a new row in the ExamHistory table (new progress for a user's exam in the database)
	 * 
	 * @param eh
	 * @return
	 */
	public long insert(ExamHistory eh) {
		// isInsert is true, so the id is left out and SQLite assigns it.
		ContentValues values = getValues(eh, true);

		long rowId = mDatabase.insert(TABLE, null, values);
		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing; the caller
		// receives that -1.
		if (rowId == -1)
			log.e("insert() - ERROR, couldnt insert row! " + "userId: " + eh.getUserId() + " packId: " + eh.getPackId());
		else
			log.i("insert() - row inserted with id: " + rowId);

		return rowId;
	}

	/**
	 * Updates the score of the ExamHistory record
	 * 
	 * @param examHistId
	 * @param score
	 */
	public void updateScore(int examHistId, int score) {
		ContentValues values = new ContentValues();
		values.put(SCORE, score);

		// Uses a bound argument, so the id needs no escaping; zero affected rows means no row had
		// that id.
		int affectedRows = mDatabase
				.update(TABLE, values, ID + "=?",
						new String[] { String.valueOf(examHistId) });
		if (affectedRows == 0) {
			log.e("updateScore() - ERROR, no rows were affected! "
					+ "examHistId: " + examHistId);
		} else {
			log.i("updateScore() - examHist with id: " + examHistId + " "
					+ "was updated with score: " + score);
		}
	}

	/**
	 * Deletes all of a user's rows from the table ExamHistory
	 * 
	 * @return
	 */
	public int deleteAll(String userId) {
		// A user with no rows gives 0, not an error.
		int affctdRows = mDatabase.delete(TABLE, USER_ID + "=?",
				new String[] { userId });
		log.i(new StringBuilder("deleteAll() - userId: ").append(userId)
				.append(" affectedRows: ").append(affctdRows).toString());
		return affctdRows;
	}

	/**
	 * Returns a set of ContentValues for a ExamHistory
	 * 
	 * @param eh
	 * @param isInsert
	 * @return
	 */
	private ContentValues getValues(ExamHistory eh, boolean isInsert) {
		ContentValues values = new ContentValues();

		// The id is only put when isInsert is false, for updates.
		if (!isInsert)
			values.put(ID, eh.getId());

		values.put(PACK_ID, eh.getPackId());
		values.put(EXAM_ID, eh.getExamId());
		values.put(USER_ID, eh.getUserId());
		values.put(SCORE, eh.getScore());
		values.put(CREATED_ON, eh.getCreatedOn());

		return values;
	}

	/**
	 * Closes the cursor after reading, so the caller must not use it again; an empty cursor gives
	 * an empty list.
	 */
	private ArrayList<ExamSession> buildExamSessionsArrayList(Cursor c) {
		ArrayList<ExamSession> sessions = new ArrayList<ExamSession>();

		if (c.moveToFirst()) {
			do {
				ExamSession session = buildExamSession(c);
				sessions.add(session);
			} while (c.moveToNext());
		}
		c.close();

		return sessions;
	}

	private ExamSession buildExamSession(Cursor c) {
		ExamSession session = new ExamSession();

		// date
		String createdOn = UtilSQLite.getString(c, CREATED_ON);
		String formattedDate = Utils.getHistoryFormattedDate(createdOn);
		session.setFormattedDate(formattedDate);

		// exam name
		String examName = UtilSQLite.getString(c, ExamSH.TITLE);
		session.setExamName(examName);

		// score
		int score = UtilSQLite.getInt(c, SCORE);
		session.setScore(score);

		return session;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// String.valueOf turns null into the text "null", so a null id matches the literal string
		// rather than SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}
}
