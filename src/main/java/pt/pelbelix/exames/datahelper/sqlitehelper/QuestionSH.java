/*
 * Reads and writes exam questions in SQLite, together with their links to resources and to exams.
 * Queries are built as SQL text with single quotes doubled and run through UtilSQLite.
 * buildQuestion turns each result row into a Question, and getQuestionValues maps a Question back
 * to the same columns for upserts. getNextRandomQuestion picks the next practice question and
 * skips any question whose IMAGE, AUDIO or PDF resource is not yet downloaded; addQuestionResource
 * and addWidgetResources store those resources through ResourceSH. open() must be called before
 * any query or write, since each of them uses the database handle it sets.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.WidgetResource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilsDB;
import pt.taltero.lib.util.UtilSQLite;

public class QuestionSH
{
	public static final String	TABLE							= "question";
	
	public static final String	ID								= "id";
	public static final String	SUBCATEGORY_ID					= "subcategory_id";
	public static final String	APPEARS_IN_QUESTIONS			= "appears_in_questions";
	public static final String	QUESTION						= "question";
	public static final String	EXCERPT							= "excerpt";
	public static final String	POSITION						= "position";
	public static final String	TYPE							= "type";
	public static final String	TEXT							= "text";
	public static final String	CREATED_DATE					= "created_date";
	public static final String	LAST_UPDATE						= "last_update";
	public static final String	SCORE							= "score";
	public static final String	RESOLUTION						= "resolution";
	public static final String	ANSWER_JSON						= "answer_json";
	
	public static final String	TABLE_QUESTION_RESOURCE_ASSOC	= "question_resource";
	
	public static final String	TABLE_QUESTION_RESOURCE_ASSOC_QUESTION_ID	= "question_id";
	public static final String	TABLE_QUESTION_RESOURCE_ASSOC_RESOURCE_ID	= "resource_id";
	
	public static final String	TABLE_USER_ANSWER								= "question_answer";
	public static final String	TABLE_USER_ANSWER_USER_ID						= "user_id";
	public static final String	TABLE_USER_ANSWER_QUESTION_ID					= "question_id";
	public static final String	TABLE_USER_ANSWER_CORRECT_ANSWERS				= "correct_answers";
	
	public static final String	TABLE_RESOURCE					= "resource";
	public static final String	TABLE_RESOURCE_ID				= "id";
	public static final String	TABLE_RESOURCE_TITLE			= "title";
	public static final String	TABLE_RESOURCE_TYPE				= "type";
	public static final String	TABLE_RESOURCE_LOCATION			= "location";
	public static final String	TABLE_RESOURCE_VIDEO			= "video";
	public static final String	TABLE_RESOURCE_WIDTH			= "width";
	public static final String	TABLE_RESOURCE_HEIGHT			= "height";
	public static final String	TABLE_RESOURCE_CONTENT			= "content";
	
	private DatabaseHelper		dbHelper;
	private Context						appContext;
	/**
	 * Null until open() assigns it, and every query and write method here uses it, so open() must
	 * come first; close() goes through dbHelper and leaves this reference as it is.
	 */
	private SQLiteDatabase		mDatabase;
	
	CrashLog								log								= CrashLog.build(QuestionSH.class.getSimpleName());
	
	String[]							debugQuestionIds				= {"51224902498ed70d495b6c35", "4e92ce47498e9ea9a2eb2df1", "4e92efd5498e7aee0b8fb26f", "546b76c0e4b03667f34c0e72", "546b60f8e4b03667f34c0e6e", "4e307839e4b073a522015998", "51124bd1498e31733ea3cc20"};
	
	public QuestionSH(final Context appContext)
	{
		super();
		this.appContext = appContext;
		// Each helper class here obtains its DatabaseHelper the same way, through getInstance, and
		// opens and closes the database through it.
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
	
	public Question getQuestion(final String questionId)
	{
		// Doubling single quotes keeps an id such as ab'c inside one literal as 'ab''c';
		// String.valueOf turns a null id into the text null, which is then searched for as 'null'.
		String sqlQuery = " SELECT * " + " FROM " + TABLE + " WHERE " + ID + "='" + String.valueOf(questionId).replace("'", "''") + "'";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		// Returns null when no row matches; otherwise the question is built from the current
		// cursor row.
		Question question;
		if (UtilSQLite.isCursorEmpty(c))
			question = null;
		else
			question = buildQuestion(c);
		c.close();
		return question;
	}
	
	/**
	 * Returns one question from the given subcategories, or null when none qualifies; an empty
	 * selection makes implodeArray return "", which leaves the query with an empty "in ()" list.
	 */
	public Question getNextRandomQuestion(ArrayList<String> selectedSubCategoryIds, String userId, String packId, boolean isPhone)
	{
		final String selectedSubCategoryIds_csv = implodeArray(selectedSubCategoryIds, ","); // example output: '4c9345d7d272e0e1e228adee','4c9345d7d272e0e1e228add2'
		
		String typeCond = "";
		
		// questions the user answered least come first, ties are broken randomly; only one question is needed
		
		String sqlQuery = "SELECT q.* FROM question q " + "LEFT JOIN " + "(select * " + "from question_answer " + "where user_id = '" + String.valueOf(userId).replace("'", "''") + "' and pack_id = '" + String.valueOf(packId).replace("'", "''") + "') " + " qa ON q.id = qa.question_id " + "WHERE q.id NOT IN " + "(select question_id " + "from question_resource " + "where resource_id IN " + "(select id from resource where is_downloaded = 0 AND type IN('IMAGE', 'AUDIO', 'PDF'))" + ") AND " + "q.appears_in_questions = 1 AND q.subcategory_id in (" + selectedSubCategoryIds_csv + ") " + typeCond + "ORDER BY qa.questions_answered asc, random() LIMIT 1";
		Cursor c = UtilSQLite.queryDB(mDatabase, sqlQuery);
		
		Question question;
		if (UtilSQLite.isCursorEmpty(c))
			question = null;
		else
			question = buildQuestion(c);
		c.close();
		return question;
	}
	
	public Question getNextRandomQuestionWithVideo_TEST(ArrayList<String> selectedSubCategoryIds, String userId, String packId)
	{
		return getQuestion("51489256e4b084d5fdfd968b");
	}
	
	/** Returns all resources associated with a question. */
	public ArrayList<Resource> getResources(final String questionId)
	{
		// The query text is kept in a string resource, and its [QUESTION_ID] placeholder is filled
		// by UtilsDB.replaceInQuery.
		String sql = appContext.getResources().getString(R.string.getQuestionResources_simple);
		sql = UtilsDB.replaceInQuery(sql, "[QUESTION_ID]", questionId);
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		// buildArrayList reads every row and closes the cursor itself, so this method does not
		// close it.
		return ResourceSH.buildArrayList(c);
	}
	
	public ArrayList<Resource> getNotDownloadedResources(String questionId)
	{
		return getResources(questionId, false);
	}
	
	/** Get Resources belonging to this Question, filtered by their download state. */
	public ArrayList<Resource> getResources(final String questionId, boolean isDownloaded)
	{
		String sql = appContext.getResources().getString(R.string.getQuestionResources_isdnl);
		// The flag is turned into the integer form stored in the is_downloaded column before it
		// goes into the query text.
		int isDownloadedInt = UtilSQLite.getIntFromBoolean(isDownloaded);
		
		// Fills [IS_DOWNLOADED] first and then [QUESTION_ID] in the same query text.
		sql = UtilsDB.replaceInQuery(UtilsDB.replaceInQuery(sql, "[IS_DOWNLOADED]", "" + isDownloadedInt), "[QUESTION_ID]", questionId);
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		return ResourceSH.buildArrayList(c);
	}
	
	public int getQuestionsCount(final String subCatId)
	{
		final String TABLE_QUESTIONS = "question";
		final String TOTAL_QUESTIONS = "total_questions";
		
		// COUNT(*) always yields exactly one row, so a subcategory with no questions gives 0
		// rather than an empty cursor.
		String sql = " SELECT COUNT(*) AS total_questions" + " FROM " + TABLE_QUESTIONS + " WHERE subcategory_id='" + String.valueOf(subCatId).replace("'", "''") + "'";
		
		Cursor c = UtilSQLite.queryDB(mDatabase, sql);
		int count = UtilSQLite.getInt(c, TOTAL_QUESTIONS);
		c.close();
		
		return count;
	}
	
	public void addExamQuestion(Question qst, String examId)
	{
		// question data
		ContentValues values = getQuestionValues(qst);
		// The question row is stored before the exam link, using the same column mapping that
		// buildQuestion reads back.
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
		
		// association
		ContentValues values_assoc = new ContentValues();
		// The exam_question row reuses the question_id name constant declared for
		// question_resource, paired with an exam_id column.
		values_assoc.put(TABLE_QUESTION_RESOURCE_ASSOC_QUESTION_ID, qst.getId());
		values_assoc.put("exam_id", examId);
		
		UtilSQLite.insertOrUpdate(mDatabase, "exam_question", values_assoc);
	}
	
	public void addExerciseQuestion(Question qst)
	{
		// Sets the flag on the caller's own Question before mapping it, so the stored row has
		// appears_in_questions set and getNextRandomQuestion can select it.
		qst.setAppearsInQuestions(true);
		ContentValues values = getQuestionValues(qst);
		UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);
	}
	
	/**
	 * Column-for-column mirror of buildQuestion: a column added to one must also be added to the
	 * other, or it will not round-trip.
	 */
	private ContentValues getQuestionValues(final Question qst)
	{
		ContentValues values = new ContentValues();
		values.put(ID, qst.getId());
		values.put(SUBCATEGORY_ID, qst.getSubCategoryId());
		values.put(APPEARS_IN_QUESTIONS, qst.appearsInQuestions());
		values.put(QUESTION, qst.getQuestion());
		values.put(EXCERPT, qst.getExcerpt());
		values.put(POSITION, qst.getPosition());
		values.put(TYPE, qst.getType());
		values.put(TEXT, qst.getText());
		values.put(CREATED_DATE, qst.getCreatedDate());
		values.put(LAST_UPDATE, qst.getLastUpdate());
		values.put(SCORE, qst.getScore());
		values.put(RESOLUTION, qst.getResolution());
		values.put(ANSWER_JSON, qst.getAnswerJson());
		return values;
	}
	
	public void addQuestionResource(Resource res, String qstId)
	{
		// The resource row is written through a separate ResourceSH that opens and closes around
		// its single upsert, and this happens before the question_resource link row is stored.
		ResourceSH resHelper = new ResourceSH(appContext);
		resHelper.open();
		resHelper.insertOrUpdate(res);
		resHelper.close();
		
		// association
		ContentValues values_assoc = new ContentValues();
		values_assoc.put(TABLE_QUESTION_RESOURCE_ASSOC_QUESTION_ID, qstId);
		values_assoc.put(TABLE_QUESTION_RESOURCE_ASSOC_RESOURCE_ID, res.getId());
		
		UtilSQLite.insertOrUpdate(mDatabase, TABLE_QUESTION_RESOURCE_ASSOC, values_assoc);
	}
	
	public void addWidgetResources(HashSet<WidgetResource> wResources)
	{
		for (WidgetResource wResource : wResources)
		{
			// Each widget resource becomes an IMAGE resource marked not downloaded, so
			// getNextRandomQuestion skips its question until the download is recorded.
			Resource res = createWidgetResource(wResource);
			addQuestionResource(res, wResource.getQuestionId());
		}
	}
	
	/**
	 * Only the resource id is taken from the widget resource; type is set to IMAGE, downloaded to
	 * false, and the other fields are left unset.
	 */
	private Resource createWidgetResource(WidgetResource qResource)
	{
		Resource res = new Resource();
		res.setId(qResource.getResourceId());
		res.setType(ResourceSH.TYPE_IMAGE);
		res.setDownloaded(false);
		
		return res;
	}
	
	/**
	 * Joins the values, each in single quotes, with the glue between them; for ["a", "b'c"] and
	 * "," it returns 'a','b''c'. An empty list gives "", and a null list throws
	 * NullPointerException.
	 */
	public static String implodeArray(ArrayList<String> inputArray, String glueString)
	{
		String output = "";
		if (inputArray.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			appendInQuotes(sb, inputArray.get(0));
			
			for (int i = 1; i < inputArray.size(); i++)
			{
				sb.append(glueString);
				appendInQuotes(sb, inputArray.get(i));
			}
			
			output = sb.toString();
		}
		
		return output;
	}
	
	private static void appendInQuotes(StringBuilder sb, String s)
	{
		// A null element becomes 'null' through String.valueOf, and quotes inside a value are
		// doubled so it stays one SQL literal.
		sb.append("'" + String.valueOf(s).replace("'", "''") + "'");
	}
	
	/**
	 * Reads the row the cursor is on now and neither moves nor closes the cursor, so callers
	 * position it first and close it afterwards.
	 */
	private static Question buildQuestion(final Cursor c)
	{
		final String id = UtilSQLite.getString(c, ID);
		final String subCategoryId = UtilSQLite.getString(c, SUBCATEGORY_ID);
		final boolean appearsInQuestions = UtilSQLite.getBoolean(c, APPEARS_IN_QUESTIONS);
		final String question = UtilSQLite.getString(c, QUESTION);
		final String excerpt = UtilSQLite.getString(c, EXCERPT);
		final int position = UtilSQLite.getInt(c, POSITION);
		final String type = UtilSQLite.getString(c, TYPE);
		final String text = UtilSQLite.getString(c, TEXT);
		final String createdDate = UtilSQLite.getString(c, CREATED_DATE);
		final String lastUpdate = UtilSQLite.getString(c, LAST_UPDATE);
		final int score = UtilSQLite.getInt(c, SCORE);
		final String resolution = UtilSQLite.getString(c, RESOLUTION);
		final String answerJson = UtilSQLite.getString(c, ANSWER_JSON);
		
		final Question qst = new Question();
		qst.setId(id);
		qst.setSubCategoryId(subCategoryId);
		qst.setAppearsInQuestions(appearsInQuestions);
		qst.setQuestion(question);
		qst.setExcerpt(excerpt);
		qst.setPosition(position);
		qst.setType(type);
		qst.setText(text);
		qst.setCreatedDate(createdDate);
		qst.setLastUpdate(lastUpdate);
		qst.setScore(score);
		qst.setResolution(resolution);
		qst.setAnswerJson(answerJson);
		
		return qst;
	}
	
	public static ArrayList<Question> buildQuestionArray(final Cursor c)
	{
		ArrayList<Question> questions = new ArrayList<Question>();
		
		// An empty cursor gives an empty list; the cursor is closed here in both cases.
		if (c.moveToFirst())
		{
			do
			{
				Question question = buildQuestion(c);
				questions.add(question);
			}
			while (c.moveToNext());
		}
		
		c.close();
		return questions;
	}
	
	private void log(String text)
	{
		log.i(text);
	}
	
	private void loge(String text)
	{
		log.e(text);
	}
	
}
