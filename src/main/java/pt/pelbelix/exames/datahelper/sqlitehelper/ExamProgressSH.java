package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Helper for the exam_progress table; a row is keyed by user, exam and pack.
 */
public class ExamProgressSH {
	
	public static final String TABLE = "exam_progress";

	public static final String USER_ID = "user_id";
	public static final String EXAM_ID = "exam_id";
	public static final String PACK_ID = "pack_id";
	public static final String SCORE = "score";
	/**
	 * Stored as 1 or 0; the queries below compare it to '1'.
	 */
	public static final String OPEN = "open"; // 1 is open, 0 is closed
	public static final String START_DATE = "start_date";
	public static final String TIME = "time";

	private SQLiteDatabase mDatabase;
	private CrashLog log = new CrashLog(ExamProgressSH.class.getSimpleName());
	private DatabaseHelper dbHelper;

	public ExamProgressSH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}

	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Returns the saved progress of a given Exam
	 * 
	 * @param userId
	 * @param examId
	 * @param packId
	 * @return
	 */
	public ExamProgress get(String userId, String examId, String packId) {
		String sql = " SELECT * FROM " + TABLE + " WHERE " + USER_ID
				+ "='" + escapeSql(userId) + "' AND " + EXAM_ID + "='" + escapeSql(examId) + "' AND "
				+ PACK_ID + "='" + escapeSql(packId) + "'";

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		// Returns null when no row matches; callers that read the result need to handle that.
		ExamProgress progress = UtilSQLite.isCursorEmpty(c) ? null : buildExamProgress(c);
		c.close();
		return progress;
	}
	
	/**
	 * Returns a count for the number of exams done by the user.
	 * 
	 * @param userId
	 * @param packId
	 * @return
	 */
	public int getExamsDoneCount(String userId, String packId) {
		// Counts distinct exams, so more than one progress row for the same exam counts once.
		String sql = " SELECT COUNT(DISTINCT " + EXAM_ID + ") AS n_exams_done "
			+ " FROM "+TABLE+" WHERE " + USER_ID + "='" + escapeSql(userId) + "' AND "
			+ PACK_ID + "='" + escapeSql(packId) + "'";
		
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		
		// Reads the single aggregate row; assumes queryDB leaves the cursor on its first row.
		int count = UtilSQLite.getInt(c, "n_exams_done");
		c.close();
		return count;
	}
	
	/**
	 * Returns the id of the open exam, or an empty string if there is none
	 * @param userId
	 * @param packId
	 * @return
	 */
	public String getOpenExamId(String userId, String packId)
	{
		String sql ="select "+ EXAM_ID +" from "+TABLE+" where "+OPEN+"='1' and " + USER_ID + "='"+escapeSql(userId)+"' and "+PACK_ID+"='"+escapeSql(packId)+"' limit 1";
		// An empty string, never null, means no open exam; getOpenExam depends on this.
		String exam_id="";
		
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		if (c.getCount()>0)
		{
			exam_id = UtilSQLite.getString(c, EXAM_ID);
			
		}
		return exam_id;

	}
	
	/**
	 * Returns the open exam
	 * @param userId
	 * @param packId
	 * @return
	 */
	public Exam getOpenExam(String userId, String packId)
	{
		Exam exam=null;		
		String exam_id = getOpenExamId(userId, packId);

		if (exam_id!=null && !exam_id.equals(""))
		{
			ExamSH examh = new ExamSH(dbHelper.getAppContext());
			examh.open();
			
			exam = examh.get( exam_id );		

			examh.close();
		}
		return exam;
	}	
	
	public ExamProgress getOpenExamProg(String userId, String packId)
	{
		// LIMIT 1 returns an arbitrary one when more than one exam is open; setAllExamsAsClosed
		// clears them all.
		String sql = "select * from "+TABLE+" where "+OPEN+"='1' and " + USER_ID + "='"+escapeSql(userId)+"' and "+PACK_ID+"='"+escapeSql(packId)+"' limit 1";
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		return UtilSQLite.isCursorEmpty(c) ? null : buildExamProgress(c);
	}

	/**
	 * Returns the average score of exams done by the user
	 * 
	 * @param userId
	 * @param packId
	 * @return
	 */
	public int getExamsDoneAverage(String userId, String packId) {
		// AVG gives a real number, or NULL with no rows; it is read here as an int through
		// UtilSQLite.getInt.
		String sql = " SELECT AVG(" + SCORE
			+ ") AS avg_score "
			+ " FROM "+TABLE+" WHERE " + USER_ID + "='" + escapeSql(userId) + "' AND "
			+ PACK_ID + "='" + escapeSql(packId) + "'";
		
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		
		return UtilSQLite.getInt(c, "avg_score");
	}

	/**
	 * Builds an ExamProgress object after all the cursor's data has been read
	 * 
	 * @param c
	 * @return
	 */
	private ExamProgress buildExamProgress(Cursor c) {
		ExamProgress prog = new ExamProgress();

		// user id
		String userId = UtilSQLite.getString(c, USER_ID);
		prog.setUserId(userId);
		// exam id
		String examId = UtilSQLite.getString(c, EXAM_ID);
		prog.setExamId(examId);
		// pack id
		String packId = UtilSQLite.getString(c, PACK_ID);
		prog.setPackId(packId);
		// score
		int score = UtilSQLite.getInt(c, SCORE);
		prog.setScore(score);
		// open
		boolean open = UtilSQLite.getBoolean(c, OPEN);
		prog.setOpen( open );
		// start date
		String startDate = UtilSQLite.getString(c, START_DATE);
		prog.setStartDate(startDate);
		// time
		int time = UtilSQLite.getInt(c, TIME);
		prog.setTime(time);

		return prog;
	}

	/**
	 * Creates and inserts this object into the exam_progress database
	 * 
	 * @param examProg
	 */
	public void insertOrUpdate(ExamProgress examProg) {
		// Every column is written, so an update replaces the whole row, including the open flag.
		ContentValues values = new ContentValues();

		values.put(USER_ID, examProg.getUserId());
		values.put(EXAM_ID, examProg.getExamId());
		values.put(PACK_ID, examProg.getPackId());
		values.put(SCORE, examProg.getScore());
		values.put(START_DATE, examProg.getStartDate());
		values.put(TIME, examProg.getTime());
		values.put(OPEN, UtilSQLite.getIntFromBoolean( examProg.isOpen() ));
		
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
		log.i("insertOrUpdate() - ExamProgress inserted!");
	}
	
	/**
	 * Marks all exams as closed
	 */
	public void setAllExamsAsClosed()
	{
		ContentValues values=new ContentValues();
		values.put(OPEN, 0);
		
		// A null where clause closes every row, for all users and packs.
		int rowsAffected = mDatabase.update(TABLE, values, null, null);
		log.i("setAllExamsAsClosed() - rowsAffected: "+rowsAffected);
	}

	/**
	 * Deletes this ExamProgress
	 * @param userId
	 * @param examId
	 * @param packId
	 * @return
	 */
	public boolean delete(String userId, String examId, String packId) {
		Log.e("debug", "exam progress deleting > "+userId+"/"+examId+"/"+packId);
		// Returns true when at least one row was removed.
		return mDatabase.delete(TABLE,
				 USER_ID + "='" + escapeSql(userId) + "' AND " 
				+ EXAM_ID + "='" + escapeSql(examId) + "' AND "
				+ PACK_ID + "='" + escapeSql(packId) + "'", null) > 0;
	}

	/**
	 * Deletes all of a user's rows from the table ExamProgress 
	 * 
	 * @return
	 */
	public int deleteAll(String userId) {
		int affctdRows = mDatabase.delete(TABLE, USER_ID + "=?", new String[] {userId});
		log.i("deleteAll() - userId: " + userId + " affectedRows: " + affctdRows);
		return affctdRows;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// Doubling single quotes keeps the value inside its literal; a null becomes the text
		// "null".
		return String.valueOf(value).replace("'", "''");
	}
}
