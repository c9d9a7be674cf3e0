/*
 * Keeps each user's exam answers, one row per user, exam, pack and question, with the answer
 * stored as JSON and three flags stored as integers. Call open() first, since mDatabase is set
 * there, and pair it with close(), because DatabaseHelper counts opens. getAnswer returns one row
 * or null, and getAnswers returns a map keyed by question id. insertOrUpdate writes a whole
 * answer, and setCorrect changes only is_correct on a row that already exists. delete removes one
 * exam's answers for a user and pack, and deleteAll removes every answer for a user.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import pt.pelbelix.exames.models.ExamAnswer;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class ExamAnswerSH {
	// Log vars
	private CrashLog log = new CrashLog(ExamAnswerSH.class.getSimpleName());

	// DataBase Table Name:
	public static final String TABLE = "exam_answer";
	/**
	 * Together, user_id, exam_id, pack_id and question_id pick out a single answer in every lookup
	 * below.
	 */
	public static final String USER_ID = "user_id";
	public static final String EXAM_ID = "exam_id";
	public static final String PACK_ID = "pack_id";
	public static final String QUESTION_ID = "question_id";
	public static final String ANSWER_JSON = "answer_json";
	public static final String IS_CORRECT = "is_correct";
	public static final String IS_ANSWERED = "is_answered";
	public static final String IS_MARKED_AS_DOUBT = "is_marked_as_doubt";

	// DataBase Helpers
	private DatabaseHelper dbHelper;
	private SQLiteDatabase mDatabase;

	/**
	 * Takes the shared DatabaseHelper, so the connection is the one other helpers use.
	 */
	public ExamAnswerSH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}

	/**
	 * Open DataBase.
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}

	/** Close DataBase. */
	public void close() {
		dbHelper.closeDatabase();
	}

	/** Gets answer by exam id, user id, pack id and question id. */
	public ExamAnswer getAnswer(String examId, String userId, String packId, String questionId) {
		// All four keys must match; values are quoted with sqlEscapeString, and a null argument
		// becomes the text 'null'.
		String sql = " SELECT * FROM " + TABLE + " WHERE " + EXAM_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(examId))
				+ " AND " + USER_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
				+ " AND " + PACK_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(packId))
				+ " AND " + QUESTION_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(questionId));
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		// Null means no stored answer for that question; the cursor is closed either way.
		ExamAnswer answer = UtilSQLite.isCursorEmpty(c) ? null : buildExamAnswer(c);
		c.close();
		return answer;
	}

	/** Gets answers by exam id. */
	public HashMap<String, ExamAnswer> getAnswers(String examId, String userId, String packId) {

		// Leaves out the question filter, so it returns every answer for the exam, user and pack.
		String sql = " SELECT * FROM " + TABLE + " WHERE " + EXAM_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(examId))
				+ " AND " + USER_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
				+ " AND " + PACK_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(packId));
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		// Returns an empty map, never null, when nothing matches, which differs from
		// CategorySQLiteHelper's list queries.
		return buildExamAnswerHashMap(c);
	}

	/** Insert or update answer at DB. */
	public void insertOrUpdate(ExamAnswer examAnswer) {
		ContentValues values = new ContentValues();

		values.put(USER_ID, examAnswer.getUserId());
		values.put(EXAM_ID, examAnswer.getExamId());
		values.put(PACK_ID, examAnswer.getPackId());
		values.put(QUESTION_ID, examAnswer.getQuestionId());
		values.put(ANSWER_JSON, examAnswer.getAnswerJson());
		// Booleans go through getIntFromBoolean and are read back with getBoolean in
		// buildExamAnswer.
		values.put(IS_CORRECT, UtilSQLite.getIntFromBoolean(examAnswer.isCorrect()));
		values.put(IS_ANSWERED, UtilSQLite.getIntFromBoolean(examAnswer.isAnswered()));
		values.put(IS_MARKED_AS_DOUBT, UtilSQLite.getIntFromBoolean(examAnswer.isMarkedAsDoubt()));

		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
		log.i("insertOrUpdate() - ExamAnswer inserted!");
		getAnswer(examAnswer.getExamId(), examAnswer.getUserId(), examAnswer.getPackId(), examAnswer.getQuestionId());
	}

	/** Delete answers for a user id, exam id and pack id*/
	public boolean delete(String userId, String examId, String packId) {
		Log.e("debug", "deleting answers > " + userId + "/" + examId + "/" + packId);
		// The values are embedded as quoted literals, so no whereArgs are passed to delete.
		final String whereClause = USER_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
				+ " AND " + EXAM_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(examId))
				+ " AND " + PACK_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(packId));
		int affectedRows = mDatabase.delete(TABLE, whereClause, null);
		Log.e("debug", affectedRows > 0 ? ">0" : "<=0");
		
		// True if at least one row was removed, and false when nothing matched.
		return affectedRows > 0;
	}

	public int deleteAll(String userId) {
		final String whereClause = USER_ID + "=?";
		// Uses a bound argument, unlike delete; returns how many rows were removed.
		int affctdRows = mDatabase.delete(TABLE, whereClause, new String[] { userId });
		log.i("deleteAll() - userId: " + userId + " affectedRows: " + affctdRows);
		return affctdRows;
	}

	/** Build ExamAnswers HashMap with key questionId from Cursor. */
	private HashMap<String, ExamAnswer> buildExamAnswerHashMap(Cursor c) {
		HashMap<String, ExamAnswer> answers = new HashMap<String, ExamAnswer>();

		if (c.moveToFirst()) {
			do {
				final ExamAnswer answer = buildExamAnswer(c);
				// Keyed by question id, so if two rows share a question the later row replaces the
				// earlier one.
				answers.put(answer.getQuestionId(), answer);

			} while (c.moveToNext());
		}

		c.close();
		return answers;
	}

	/** Build Exams Answer from Cursor. */
	private ExamAnswer buildExamAnswer(Cursor c) {
		ExamAnswer answer = new ExamAnswer();

		final String userId = UtilSQLite.getString(c, USER_ID);
		final String examId = UtilSQLite.getString(c, EXAM_ID);
		final String packId = UtilSQLite.getString(c, PACK_ID);
		final String questionId = UtilSQLite.getString(c, QUESTION_ID);
		final String answerJson = UtilSQLite.getString(c, ANSWER_JSON);
		final boolean isCorrect = UtilSQLite.getBoolean(c, IS_CORRECT);
		final boolean isAnswered = UtilSQLite.getBoolean(c, ExamAnswerSH.IS_ANSWERED);
		final boolean isMarkedAsDoubt = UtilSQLite.getBoolean(c, IS_MARKED_AS_DOUBT);

		answer.setUserId(userId);
		answer.setExamId(examId);
		answer.setPackId(packId);
		answer.setQuestionId(questionId);
		answer.setAnswerJson(answerJson);
		answer.setCorrect(isCorrect);
		answer.setAnswered(isAnswered);
		answer.setMarkedAsDoubt(isMarkedAsDoubt);

		return answer;
	}

	/** Set answer as correct or incorrect. */
	public void setCorrect(String userId, String packId, String examId, String questionId, boolean isCorrect) {
		ContentValues values = new ContentValues();
		values.put(IS_CORRECT, UtilSQLite.getIntFromBoolean(isCorrect));

		// Placeholder order is user, pack, exam, question, matching the whereArgs array; this
		// method takes its parameters in that order, unlike getAnswer, which starts with examId.
		final String whereClause = USER_ID + "=? AND " + PACK_ID + "=? AND " + 
						EXAM_ID + "=? AND " + QUESTION_ID + "=?";
		int affectedRows = mDatabase.update(TABLE, values, whereClause, new String [] { userId, packId, examId, questionId });
		// An update that matches no row only logs an error; it does not insert the answer.
		if (affectedRows == 0)
			log.e("setCorrect() - ERROR, no rows were affected! " +
					"examId: " + examId + " questionId: " + questionId);
		else
			log.i("setCorrect() - exam answer updated! " +
					"isCorrect: " + isCorrect + " examId: " + examId + " questionId: " + questionId);
	}

}
