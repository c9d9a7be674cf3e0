/*
 * Keeps per-question answer counters in the question_answer table, one row per question, user and
 * pack, with the subcategory and counts of correct and total answers. Both increment methods first
 * make sure the row exists through createNewRecordIfNonExistant, which looks it up with get and
 * otherwise inserts zeroed counters, and then add one in a single UPDATE. getTotalSeenQuestions
 * counts a subcategory's rows with at least one answer. open() must be called before any of these,
 * since they use mDatabase.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.pelbelix.exames.models.QuestionAnswer;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

/**
 * Accesses table question_answer
 */
public class QuestionAnswerSH {
	
	public static final String TABLE = "question_answer";

	public static final String USER_ID = "user_id";
	public static final String PACK_ID = "pack_id";
	public static final String QUESTION_ID = "question_id";
	public static final String SUBCAT_ID = "subcategory_id";
	
	public static final String CORRECT_ANSWERS = "correct_answers";
	public static final String QUESTIONS_ANSWERED = "questions_answered";
	
	public static final String TOTAL_CORRCT_ANSWRS = "total_correct_answers";
	public static final String TOTAL_QUESTS_ANSWRD = "total_questions_answered";
	
	
	/**
	 * Set by open(); null before it.
	 */
	private SQLiteDatabase mDatabase;
	private DatabaseHelper dbHelper;
	private CrashLog log = new CrashLog(QuestionAnswerSH.class.getSimpleName());
	
	//////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
	public QuestionAnswerSH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}
	
	/**
	 * Opens the database through the DatabaseHelper
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}
	
	/**
	 * Closes the database through the DatabaseHelper
	 */
	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Counts the questions of a subcategory that the user answered at least once
	 * 
	 * @param packId
	 * @param userId
	 * @param subCatId
	 * @return
	 */
	public int getTotalSeenQuestions(String packId, String userId, String subCatId) {
		// COUNT(*) yields exactly one row, so moveToFirst succeeds and the count is 0 when nothing
		// matches. Rows created with zero answers are left out by questions_answered>0.
		String sql = " SELECT COUNT(*) AS total_seen_questions " +
				" FROM " + TABLE + 
				" WHERE " + PACK_ID + "=?" +
				" AND " + USER_ID + "=?" +
				" AND " + SUBCAT_ID + "=?" +
				" AND " + QUESTIONS_ANSWERED + ">0";
		
		Cursor c = mDatabase.rawQuery(sql, new String[] { packId, userId, subCatId });
		c.moveToFirst();
		
		int count = UtilSQLite.getInt(c, "total_seen_questions");
		c.close();
		
		return count;
	}
	
	/**
	 * Inserts or updates record in question_answer
	 * 
	 * @param questAnwser
	 */
	public void insertOrUpdate(QuestionAnswer questAnwser) {
		ContentValues values = new ContentValues();
		values.put(USER_ID, questAnwser.getUserId());
		values.put(PACK_ID, questAnwser.getPackId());
		values.put(QUESTION_ID, questAnwser.getQuestionId());
		values.put(SUBCAT_ID, questAnwser.getSubcatId());
		values.put(CORRECT_ANSWERS, questAnwser.getCorrectAnswers());
		values.put(QUESTIONS_ANSWERED, questAnwser.getQuestionsAnswered());
		
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
		
		log.i("insertOrUpdate() - QuestionAnswer inserted!");
	}
	
	/**
	 * Increments correct count and total count of the user question record
	 * @param questionId
	 * @param userId
	 * @param packId
	 * @param subcatId
	 */
	public void incrementCorrectAndTotalCounts(String questionId, String userId, String packId, String subcatId) {
		// Must run before the UPDATE, which would otherwise match no row and change nothing on a
		// first answer.
		createNewRecordIfNonExistant(questionId, userId, packId, subcatId);
		
		// Increments inside SQL, so the current values need not be read first. Example: 2 correct
		// of 3 becomes 3 of 4. The WHERE leaves out the subcategory; subcatId is used only when a
		// row is created.
		String sql = " UPDATE " + TABLE + 
				" SET " + CORRECT_ANSWERS + "=" + CORRECT_ANSWERS + "+1, " +
				QUESTIONS_ANSWERED + "=" + QUESTIONS_ANSWERED + "+1" +
				" WHERE " + QUESTION_ID + "=?" + 
				" AND " + USER_ID + "=?" +
				" AND " + PACK_ID + "=?";
		
		mDatabase.execSQL(sql, new Object[] { questionId, userId, packId });
	}
	
	/**
	 * increments only total count in question_answer table
	 * 
	 * @param questionId
	 * @param userId
	 * @param packId
	 * @param subcatId
	 */
	public void incrementTotalCount(String questionId, String userId, String packId, String subcatId) {
		// Same order as incrementCorrectAndTotalCounts; only the total grows, so 2 of 3 becomes 2
		// of 4.
		createNewRecordIfNonExistant(questionId, userId, packId, subcatId);
		
		String sql = " UPDATE " + TABLE + 
				" SET " + QUESTIONS_ANSWERED + "=" + QUESTIONS_ANSWERED + "+1" +
				" WHERE " + QUESTION_ID + "=?" + 
				" AND " + USER_ID + "=?" +
				" AND " + PACK_ID + "=?";
		
		mDatabase.execSQL(sql, new Object[] { questionId, userId, packId });
	}
	
	/**
	 * Inserts record in question_answer if there isnt one already
	 * @param questionId
	 * @param userId
	 * @param packId
	 * @param subcatId
	 */
	private void createNewRecordIfNonExistant(String questionId, String userId, 
			String packId, String subcatId) {
		
		QuestionAnswer qAns = get(questionId, userId, packId);
		
		if (qAns != null) {
			log.i("createNewRecordIfNonExistant() - qAnswer exists!");
		} else {
			log.i("createNewRecordIfNonExistant() - qAnswer doesnt exist, will create one.");
			QuestionAnswer qAnsNew = new QuestionAnswer();
			qAnsNew.setQuestionId(questionId);
			qAnsNew.setUserId(userId);
			qAnsNew.setPackId(packId);
			qAnsNew.setSubcatId(subcatId);
			qAnsNew.setCorrectAnswers(0);
			qAnsNew.setQuestionsAnswered(0);
			
			// A new row starts at 0 of 0, so the increment that follows leaves it at 1 of 1 or 0
			// of 1.
			insertOrUpdate(qAnsNew);
		}
	}

	/**
	 * Get a question_answer record given the primary keys
	 * 
	 * @param questionId
	 * @param userId
	 * @param packId
	 * @return
	 */
	private QuestionAnswer get(String questionId, String userId, String packId) {
		String sql = " SELECT * " +
				" FROM " + TABLE + 
				" WHERE " + QUESTION_ID + "=?" + 
				" AND " + USER_ID + "=?" +
				" AND " + PACK_ID + "=?";
		
		Cursor c = mDatabase.rawQuery(sql, new String[] { questionId, userId, packId });
		c.moveToFirst();
		
		// A missing row gives null, which createNewRecordIfNonExistant uses to decide whether to
		// insert.
		if (UtilSQLite.isCursorEmpty(c)) {
			log.i("get() - questionAnswer doesnt exist. userId: " + userId + ", packId: " + packId
					+ ", questionId: " + questionId);
			c.close();
			return null;
		}
		
		QuestionAnswer answer = buildQuestionAnswer(c);
		c.close();
		return answer;
	}
	
	/**
	 * Deletes ALL records with the given userId
	 * 
	 * @param userId
	 * @return
	 */
	public int deleteAll(String userId) {
		// Removes the user's rows in every pack and returns how many were deleted.
		int affctdRows = mDatabase.delete(	TABLE, 
											USER_ID + "=?", 
											new String[] { userId });
		
		log.i("deleteAll() - userId: " + userId + " affectedRows: " + affctdRows);
		
		return affctdRows;
	}
	
	//////////////////////////////////////////////////////

	private QuestionAnswer buildQuestionAnswer(Cursor c) {
		// Reads the current cursor row only; the caller closes the cursor.
		String questionId = UtilSQLite.getString(c, QUESTION_ID);
		String userId = UtilSQLite.getString(c, USER_ID);
		String packId = UtilSQLite.getString(c, PACK_ID);
		String subcatId = UtilSQLite.getString(c, SUBCAT_ID);
		
		int correctAnswers = UtilSQLite.getInt(c, CORRECT_ANSWERS);
		int questionsAnswered = UtilSQLite.getInt(c, QUESTIONS_ANSWERED);
		
		QuestionAnswer qAns = new QuestionAnswer();
		qAns.setQuestionId(questionId);
		qAns.setUserId(userId);
		qAns.setPackId(packId);
		qAns.setSubcatId(subcatId);
		qAns.setCorrectAnswers(correctAnswers);
		qAns.setQuestionsAnswered(questionsAnswered);
		
		return qAns;
	}
}
