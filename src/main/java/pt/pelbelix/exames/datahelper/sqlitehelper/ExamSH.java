package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamRow;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilsDB;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilSQLite;

/**
 * @brief Helper class for the SQLite database "exam" table.
 * 
 */
public class ExamSH {
	/**
	 * The id column is written as the literal "id" throughout rather than through a constant.
	 */
	public static final String TABLE = "exam";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String CLASSIF_JSON = "classifications_json";
	public static final String TIME_LIMIT = "time_limit";
	public static final String CREATED_DATE = "created_date";
	public static final String LAST_UPDATE = "last_update";
	public static final String PROJECT_ID = "project_id";

	private static final String TAG = ExamSH.class.getSimpleName();

	private SQLiteDatabase mDatabase;
	private CrashLog log = new CrashLog(TAG);
	private DatabaseHelper dbHelper;

	public ExamSH(Context appContext) {
		dbHelper = DatabaseHelper.getInstance(appContext);
	}

	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Returns a single Exam from its id
	 * 
	 * @param examId
	 * @return
	 */
	public Exam get(String examId) {
		// The id is placed in double quotes, which SQLite reads as an identifier first and falls
		// back to a string only when no column of that name exists.
		String sql = " SELECT * FROM " + TABLE + " WHERE " + "id"
				+ "=\"" + escapeSqlQuoted(examId) + "\"";

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);

		Exam exam;
		if (UtilSQLite.isCursorEmpty(c)) {
			log.e("get() - ERROR, cursor came empty");
			exam = null;
		} else {
			exam = buildExam(c);
		}

		return exam;
	}

	/**
	 * Simply returns the questions in the form of a cursor
	 */
	public Cursor getQuestionsCursor(String examId) {
		// The query comes from a string resource; [EXAM_ID] is substituted textually.
		int queryRes = R.string.Exam_getQuestions;
		Resources r = dbHelper.getAppContext().getResources();
		String sql = r.getString(queryRes);

		sql = UtilsDB.replaceInQuery(sql, "[EXAM_ID]", examId);

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		// The caller owns this cursor and must close it.
		return c;
	}

	/**
	 * Returns the questions for a given exam.
	 * 
	 * @param examId
	 * @return
	 */
	public ArrayList<Question> getQuestions(String examId) {
		Cursor c = getQuestionsCursor(examId);
		return QuestionSH.buildQuestionArray(c);
	}

	/**
	 * Returns the open answer questions of a given exam.
	 * 
	 * @param examId
	 * @return
	 */
	public ArrayList<Question> getOpenAnswerQuestions(String examId) {
		int queryRes = R.string.Exam_getOpenAnswerQuestions;
		Resources r = dbHelper.getAppContext().getResources();
		String sql = r.getString(queryRes);

		sql = UtilsDB.replaceInQuery(sql, "[EXAM_ID]", examId);

		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		return QuestionSH.buildQuestionArray(c);
	}

	/**
	 * Returns a list of resources that aren't downloaded for a given exam
	 * 
	 * @param examId
	 * @return
	 */
	public ArrayList<Resource> getNotDownloadedResources(String examId) {
		log.i("getNotDownloadedResources() - examId: " + examId);
		// A HashSet drops resources that several questions share, so it depends on Resource's
		// equals and hashCode; the order of the result is not defined.
		HashSet<Resource> nDnlResources = new HashSet<Resource>();

		QuestionSH qHelper = new QuestionSH( dbHelper.getAppContext() );
		qHelper.open();

		// fetches each question and each question's resources
		ArrayList<Question> questions = getQuestions(examId);

		for (Question q : questions) {
			// question resources
			ArrayList<Resource> qResources = qHelper
					.getNotDownloadedResources(q.getId());
			nDnlResources.addAll(qResources);
		}
		qHelper.close();

		return new ArrayList<Resource>(nDnlResources);
	}

	/**
	 * Returns a list of all resources for a given exam
	 * 
	 * @param examId
	 * @return
	 */
	public ArrayList<Resource> getResources(String examId) {
		log.i("getResources() - examId: " + examId);
		// Unlike getNotDownloadedResources, this list keeps duplicates when questions share a
		// resource.
		ArrayList<Resource> resources = new ArrayList<Resource>();

		QuestionSH qHelper = new QuestionSH( dbHelper.getAppContext() );
		qHelper.open();

		// fetches each question and each question's resources
		ArrayList<Question> questions = getQuestions(examId);

		for (Question q : questions) {
			// question resources
			ArrayList<Resource> qResources = qHelper.getResources(q.getId());
			resources.addAll(qResources);
		}
		qHelper.close();

		return resources;
	}

	/**
	 * Inserts a new Exam into the Exam table
	 * 
	 * @param exam
	 */
	public void addExam(Exam exam) {
		ContentValues values = new ContentValues();
		values.put("id", exam.getId());
		values.put(PROJECT_ID, exam.getProjectId());
		values.put(TITLE, exam.getTitle());
		values.put(TYPE, exam.getType());
		values.put(CLASSIF_JSON, exam.getClassificationsJson());
		values.put(TIME_LIMIT, exam.getTimeLimit());
		values.put(CREATED_DATE, exam.getCreatedDate());
		values.put(LAST_UPDATE, exam.getLastUpdate());

		// An insert or update, so adding an exam that already exists overwrites it.
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
	}

	/**
	 * Returns an array of exams from a cursor query
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<Exam> buildExamArray(Cursor c) {
		ArrayList<Exam> exams = new ArrayList<Exam>();

		if (c.moveToFirst()) {
			do {
				Exam exam = buildExam(c);
				exams.add(exam);
			} while (c.moveToNext());
		}
		c.close();

		return exams;
	}

	/**
	 * Builds an exam from a cursor already in the right position
	 * 
	 * @param c
	 * @return
	 */
	public static Exam buildExam(Cursor c) {
		String id = UtilSQLite.getString(c, "id");
		String projectId = UtilSQLite.getString(c, PROJECT_ID);
		String title = UtilSQLite.getString(c, TITLE);
		String type = UtilSQLite.getString(c, TYPE);
		String classifJson = UtilSQLite.getString(c, CLASSIF_JSON);
		String timeLimitString = UtilSQLite.getString(c, TIME_LIMIT);
		String createdDate = UtilSQLite.getString(c, CREATED_DATE);
		String lastUpdate = UtilSQLite.getString(c, LAST_UPDATE);

		Exam exam = new Exam();
		exam.setId(id);
		exam.setProjectId(projectId);
		exam.setTitle(title);
		exam.setType(type);
		exam.setClassificationsJson(classifJson);
		// Throws NumberFormatException if time_limit is empty or null.
		exam.setTimeLimit(Integer.parseInt(timeLimitString));
		exam.setCreatedDate(createdDate);
		exam.setLastUpdate(lastUpdate);

		return exam;
	}

	/**
	 * Builds an arraylist of exam rows
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<ExamRow> buildExamRowArray(Cursor c) {
		ArrayList<ExamRow> examRows = new ArrayList<ExamRow>();

		if (c.moveToFirst()) {
			do {
				ExamRow examRow = buildExamRow(c);
				examRows.add(examRow);
			} while (c.moveToNext());
		}
		c.close();

		return examRows;
	}

	/**
	 * Builds just the exam row from its cursor's position
	 * 
	 * @param c
	 * @return
	 */
	private static ExamRow buildExamRow(Cursor c) {
		// these three are from the exam
		String id = UtilSQLite.getString(c, "id");
		String title = UtilSQLite.getString(c, TITLE);
		String typeString = UtilSQLite.getString(c, TYPE);

		// exam_id: this way we know if this exam has progress or not
		String examId = UtilSQLite.getString(c, ExamProgressSH.EXAM_ID);

		// score
		int score = UtilSQLite.getInt(c, ExamProgressSH.SCORE);

		// get the type
		int typeInt = getTypeInt(typeString);

		// set it all
		ExamRow examRow = ExamRow.buildExamRow(id, title, typeInt);
		examRow.setScore(score);
		// if this exam isnt null, then the user already has progress in it
		if(examId != null && !examId.equals(""))
			examRow.setHasProgress(true);
		else examRow.setHasProgress(false);

		return examRow;
	}

	/**
	 * Returns the type int of the type string passed in. If it wasnt
	 * recognized, return -1.
	 * 
	 * @param typeString
	 * @return
	 */
	public static int getTypeInt(String typeString) {
		int typeInt;

		// Throws NullPointerException on a null type; unknown values give -1 and are logged.
		if (typeString.equals("EXAM_OFFICIAL"))
			typeInt = ExamRow.EXAM_TYPE_OFFICIAL;
		else if (typeString.equals("EXAM_NON_OFFICIAL"))
			typeInt = ExamRow.EXAM_TYPE_NON_OFFICIAL;
		else {
			loge("getTypeInt() - ERROR, typeString: '" + typeString + "' "
					+ "isnt recognized! Will return -1");
			typeInt = -1;
		}

		return typeInt;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// //////////// PRIVATE FUNCTIONS //////////////

	private static void log(String msg) {
		Show.i(TAG, msg);
	}

	private static void loge(String msg) {
		Show.e(TAG, msg);
	}

	// doubles double quotes so the value stays inside its double-quoted SQL literal
	private static String escapeSqlQuoted(String value) {
		// Doubling the double quotes keeps the value inside its double-quoted literal.
		return String.valueOf(value).replace("\"", "\"\"");
	}

}
