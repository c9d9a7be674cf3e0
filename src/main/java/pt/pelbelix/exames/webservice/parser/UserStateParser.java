/*
 * Reads user state from a JSON stream with Jackson's streaming parser and stores it in local
 * SQLite tables. The input is one object whose fields name tables, and each of those fields holds
 * an array of row objects. parse walks these fields, and parseTable sends each known name to its
 * items method. That method opens the matching helper, builds one model per row through a per-row
 * method that reads each value with the getNext readers, and writes the model. All methods share
 * the parser in jp and the doit flag, so calls must follow the token order, and a parser error
 * surfaces as IllegalStateException from getNextToken.
 */
package pt.pelbelix.exames.webservice.parser;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pt.pelbelix.exames.datahelper.sqlitehelper.ExamAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.models.ExamAnswer;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.QuestionAnswer;
import pt.pelbelix.exames.models.SubCategoryProgress;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.UtilSQLite;

public class UserStateParser {
	
	private static CrashLog log = CrashLog.build(UserStateParser.class.getSimpleName());

	/**
	 * The single parser used by every parse method; parse sets it, and the other methods read it
	 * from this field.
	 */
	JsonParser jp;
	
	/**
	 * One-token pushback flag. The row loops set it to false after peeking a token, so the next
	 * getNextToken call hands back that same token instead of advancing.
	 */
	boolean doit = true;
	
	Context appContext;
	
	public UserStateParser(Context appContext) {
		this.appContext = appContext;
	}

	public void parse(InputStream is) throws IOException {
		
		log("parse()");
		
		JsonFactory f = new JsonFactory();

		jp = createJsonParser(f, is);
		
		// A null parser is only reported to Crashlytics, and nothing is written.
		if(jp == null) {
			String msg = "parse() - ERROR, json parser is null, will return";
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			return;
		}
		
		// The first token is normally START_OBJECT; its name comes back empty, so parseTable does
		// nothing with it.
		JsonToken token = getNextToken(jp); // get first json token
		// A null token means end of input, which ends the loop; a parse error throws from
		// getNextToken.
		while ((token != JsonToken.END_OBJECT) && (token != null)) {
			// Tokens without a name give "" here, which matches no table.
			String fieldname = getCurrentName(jp);

			log("parse() - fieldname: " + fieldname);
			
			// When a table method returns, the current token is that table's closing END_ARRAY, so
			// the next token is the following field name or the closing END_OBJECT.
			parseTable(fieldname);
			
			token = getNextToken(jp); // next json token in cycle
		}

		close(jp);
	}
	
	@SuppressWarnings("unused")
	private boolean isInputStreamEmpty(InputStream is) throws IOException {
		log("isInputStreamEmpty()");

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		boolean isEmpty;
		
		// the mark only has to survive the single char read below
		int markLimit = 10;
	
		br.mark(markLimit);
		
		// A first read of -1 means the stream held nothing; otherwise reset moves the reader back
		// before that character.
		if(br.read() == -1) isEmpty = true;
		else {
			isEmpty = false;
			br.reset();
		}
		
		return isEmpty;
	}
	
	@SuppressWarnings("unused")
	public void showIS(InputStream is) throws IOException {
		log("showIS() - Showing InputStream");
		BufferedReader br = null;
		String line = null;
		br = new BufferedReader(new InputStreamReader(is));

		// Reads the stream to its end, so the same stream cannot be parsed afterwards.
		while ((line = br.readLine()) != null) {
			Utils.showLongString(log, line);
		}
		if(br != null) br.close();
	}
	
	private void parseTable(String fieldname) throws IOException {
		// The value of a table name this parser does not know is skipped whole.
		if(fieldname.equals("question_answer")) {
			parseQuestionAnswerItems();
		} else if(fieldname.equals("subcategory_progress")) {
			parseSubCatProgressItems();
		} else if(fieldname.equals("exam_history")) {
			parseExamHistoryItems();
		} else if(fieldname.equals("exam_progress")) {
			parseExamProgressItems();
		} else if(fieldname.equals("exercise_history")) {
			parseExerciseHistoryItems();
		} else if(fieldname.equals("exam_answer")) {
			parseExamAnswerItems();
		} else if(jp.getCurrentToken() == JsonToken.FIELD_NAME) {
			getNextToken(jp);
			jp.skipChildren();
		}
		
	}
	
	private void parseSubCatProgressItems() {
		log("parseSubCatProgressItems()");

		SubCatProgressSH helper = new SubCatProgressSH(this.appContext);
		helper.open();
		
		// On the first round this call reads START_ARRAY and the peek below reads the first row's
		// START_OBJECT. On later rounds this call reads a row's START_OBJECT and the peek reads
		// its first FIELD_NAME. Either way, doit hands the peeked token back once so the field
		// loop sees it, and an empty array gives END_ARRAY at the peek.
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			SubCategoryProgress scatProg = new SubCategoryProgress();
			
			// Ends on the row's END_OBJECT. A START_OBJECT handed back here has an empty name and
			// sets nothing.
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);
				log("parseSubCatProgressItems() - fieldname: " + fieldname);
				parseSubCatProgress(scatProg, fieldname);

			}
			
			// Each row is written even when some fields were absent, carrying whatever the model
			// holds for them.
			helper.insert(scatProg);
		}
		
		// The helper is closed only after the whole array has been read.
		helper.close();
	}
	
	/**
	 * Each matched branch advances to its own value token. A name that matches nothing leaves its
	 * value unread. The next token is then that value, which Jackson reports under the same field
	 * name, so a scalar value is passed over on the next round.
	 */
	private void parseSubCatProgress(SubCategoryProgress scatProg, String fieldname) {
		if(fieldname.equals("is_to_review")) {
			int isToReviewInt = getNextInt(jp);
			// is_to_review and opened arrive as integers and are turned into booleans by
			// UtilSQLite.
			boolean isToReview = UtilSQLite.getBooleanFromInt(isToReviewInt);
			scatProg.setToReview(isToReview);
		} else if(fieldname.equals("opened")) {
			int openedInt = getNextInt(jp);
			boolean opened = UtilSQLite.getBooleanFromInt(openedInt);
			scatProg.setOpened(opened);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			scatProg.setUserId(userId);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			scatProg.setPackId(packId);
		} else if(fieldname.equals("subcategory_id")) {
			String subCatId = getNextString(jp);
			scatProg.setSubCategoryId(subCatId);
		} 
	}
	
	
	
	private void parseQuestionAnswerItems() {
		log("parseQuestionAnswerItems()");

		QuestionAnswerSH helper = new QuestionAnswerSH(this.appContext);
		helper.open();
		
		// Same row loop as parseSubCatProgressItems, but rows are written with insertOrUpdate, as
		// they are for exam progress and exam answers.
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			QuestionAnswer qAns = new QuestionAnswer();
			
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);

				parseQuestionAnswer(qAns, fieldname);

			}
			
			helper.insertOrUpdate(qAns);
		}
		
		helper.close();
	}
	
	private void parseQuestionAnswer(QuestionAnswer qAns, String fieldname) {
		if(fieldname.equals("questions_answered")) {
			int questionsAnswered = getNextInt(jp);
			qAns.setQuestionsAnswered(questionsAnswered);
		} else if(fieldname.equals("question_id")) {
			String questionId = getNextString(jp);
			qAns.setQuestionId(questionId);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			qAns.setUserId(userId);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			qAns.setPackId(packId);
		} else if(fieldname.equals("correct_answers")) {
			int corrAns = getNextInt(jp);
			qAns.setCorrectAnswers(corrAns);
		} else if(fieldname.equals("subcategory_id")) {
			String subcatId = getNextString(jp);
			qAns.setSubcatId(subcatId);
		}
	}
	
	private void parseExamHistoryItems() {
		
		log("parseExamHistoryItems()");

		ExamHistorySH helper = new ExamHistorySH(this.appContext);
		helper.open();
		
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			ExamHistory examHist = new ExamHistory();
			
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);

				parseExamHistory(examHist, fieldname);
				
			}
			
			helper.insert(examHist);
		}
		
		helper.close();
		
	}
	
	private void parseExamHistory(ExamHistory examHist, String fieldname) {
		if(fieldname.equals("score")) {
			float scoreFloat = getNextFloat(jp);
			// The score may use a comma, so "7,5" is read as 7.5 and Math.round makes it 8; a null
			// or empty value gives 0.
			int score = Math.round(scoreFloat);
			examHist.setScore(score);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			examHist.setUserId(userId);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			examHist.setPackId(packId);
		} else if(fieldname.equals("exam_id")) {
			String examId = getNextString(jp);
			examHist.setExamId(examId);
		} else if(fieldname.equals("createdon")) {
			String createdOn = getNextString(jp);
			// Only the part before the first dot or comma is kept.
			createdOn = removeDecimalPart(createdOn);
			examHist.setCreatedOn(createdOn);
		}
	}
	
	private String removeDecimalPart(String numberStr) {
		// with this regex you don't need to worry about dot or comma
		String[] values = numberStr.split("\\.|,");
		log("removeDecimalPart() - original: " + numberStr + " final: " + values[0]);
		// Both "1234.56" and "1234,56" return "1234"; text with no separator comes back whole.
		return values[0];
	}
	
	private void parseExamProgressItems() {
		
		log("parseExamProgressItems()");

		ExamProgressSH helper = new ExamProgressSH(this.appContext);
		helper.open();
		
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			ExamProgress examProg = new ExamProgress();
			
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);
				log("parseExamProgressItems()- fieldname: " + fieldname);
				parseExamProgress(examProg, fieldname);
				
			}
			
			helper.insertOrUpdate(examProg);
		}
		
		helper.close();
		
	}
	
	private void parseExamProgress(ExamProgress examProg, String fieldname) {
		if(fieldname.equals("score")) {
			float scoreFloat = getNextFloat(jp);
			int score = Math.round(scoreFloat);
			examProg.setScore(score);
		} else if(fieldname.equals("time")) {
			// time is read as an integer, so a null or empty value gives 0.
			int time = getNextInt(jp);
			examProg.setTime(time);
		} else if(fieldname.equals("start_date")) {
			String startDate = getNextString(jp);
			startDate = removeDecimalPart(startDate);
			examProg.setStartDate(startDate);
		} else if(fieldname.equals("open")) {
			// open is read through getNextBoolean, so any non-zero number is true and a null or
			// empty value is false.
			boolean open = getNextBoolean(jp);
			examProg.setOpen(open);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			examProg.setPackId(packId);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			examProg.setUserId(userId);
		} else if(fieldname.equals("exam_id")) {
			String examId = getNextString(jp);
			examProg.setExamId(examId);
		}
	}
	
	private void parseExerciseHistoryItems() {
		
		log("parseExerciseHistoryItems()");

		ExerciseHistorySH helper = new ExerciseHistorySH(this.appContext);
		helper.open();
		
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			ExerciseHistory exercHist = new ExerciseHistory();
				
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);
				
				parseExerciseHistory(exercHist, fieldname);
			}
			
			helper.insert(exercHist);
		}
		
		helper.close();
	}
	
	private void parseExerciseHistory(ExerciseHistory exercHist, String fieldname) {
		if(fieldname.equals("createdon")) {
			String createdOn = getNextString(jp);
			createdOn = removeDecimalPart(createdOn);
			exercHist.setCreatedOn(createdOn);
		} else if(fieldname.equals("correct_answers")) {
			int correctAnswers = getNextInt(jp);
			exercHist.setCorrectAnswers(correctAnswers);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			exercHist.setUserId(userId);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			exercHist.setPackId(packId);
		} else if(fieldname.equals("done_answers")) {
			int doneAnswers = getNextInt(jp);
			exercHist.setDoneAnswers(doneAnswers);
		} else if(fieldname.equals("is_ended")) {
			// Same non-zero rule as open in parseExamProgress.
			boolean isEnded = getNextBoolean(jp);
			exercHist.setEnded(isEnded);
		} 
	}
	
	private void parseExamAnswerItems() {
		
		log("parseExamAnswerItems()");

		ExamAnswerSH helper = new ExamAnswerSH(this.appContext);
		helper.open();
		
		// Same row loop as parseSubCatProgressItems.
		while(getNextToken(jp) != JsonToken.END_ARRAY) {
			
			if(getNextToken(jp) == JsonToken.END_ARRAY)
				break;
			
			doit = false;
			
			ExamAnswer examAnswer = new ExamAnswer();
			
			while(getNextToken(jp) != JsonToken.END_OBJECT) {

				String fieldname = getCurrentName(jp);
				
				parseExamAnswer(examAnswer, fieldname);
				
			}
			
			helper.insertOrUpdate(examAnswer);
		}
		
		helper.close();
	}
	
	private void parseExamAnswer(ExamAnswer examAnswer, String fieldname) {
		if(fieldname.equals("answer_json")) {
			// The answer is stored as the raw text of its value and is not parsed further.
			String answerJson = getNextString(jp);
			examAnswer.setAnswerJson(answerJson);
		} else if(fieldname.equals("is_answered")) {
			int isAnsInt = getNextInt(jp);
			boolean isAns = UtilSQLite.getBooleanFromInt(isAnsInt);
			examAnswer.setAnswered(isAns);
		} else if(fieldname.equals("is_marked_as_doubt")) {
			int isMrkdAsDbtInt = getNextInt(jp);
			boolean isMrkdAsDbt = UtilSQLite.getBooleanFromInt(isMrkdAsDbtInt);
			examAnswer.setMarkedAsDoubt(isMrkdAsDbt);
		} else if(fieldname.equals("pack_id")) {
			String packId = getNextString(jp);
			examAnswer.setPackId(packId);
		} else if(fieldname.equals("question_id")) {
			String questionId = getNextString(jp);
			examAnswer.setQuestionId(questionId);
		} else if(fieldname.equals("user_id")) {
			String userId = getNextString(jp);
			examAnswer.setUserId(userId);
		} else if(fieldname.equals("is_correct")) {
			int isCorrInt = getNextInt(jp);
			boolean isCorrect = UtilSQLite.getBooleanFromInt(isCorrInt);
			examAnswer.setCorrect(isCorrect);
		} else if(fieldname.equals("exam_id")) {
			String examId = getNextString(jp);
			examAnswer.setExamId(examId);
		}
	}
	
	private static JsonParser createJsonParser(JsonFactory f, InputStream is)
			throws JsonParseException, IOException {
		// Builds a parser that reads bytes from the stream; Jackson detects the text encoding
		// itself.
		return f.createJsonParser(is);
	}
	
	// when doit is false the current token is returned once instead of advancing
	private JsonToken getNextToken(JsonParser jp) {
		// Throws when the parser throws, since a null inside a row loop would never match
		// END_ARRAY or END_OBJECT and the loop would keep calling.
		JsonToken token = null;
		try {

			if(doit)
				token = jp.nextToken();
			else {
				doit = true;
				// Returns the current token without moving, then clears the pushback so the
				// following call advances again.
				token = jp.getCurrentToken();
			}
			
		} catch (Exception e) {
			String msg = "getNextToken() - ERROR, an exception was thrown. Exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			e.printStackTrace();
			log.e(msg);
			throw new IllegalStateException(msg, e);
		}
		return token;
	}
	
	private static String getCurrentName(JsonParser jp) {
		String currName = null;
		try {
			currName = jp.getCurrentName();
			// An unnamed token such as START_OBJECT gives "" here, which matches no table or
			// field.
			if(currName == null) currName = "";
		} catch (IOException e) {
			e.printStackTrace();
			String msg = "getCurrentName() - ERROR, an exception was thrown. Exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return currName;
	}
	
	private static String getText(JsonParser jp) {
		String text = null;
		try {
			text = jp.getText();
		} catch (IOException e) {
			e.printStackTrace();
			String msg = "getText() - ERROR, an exception was thrown. Exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return text;
	}
	
	private static String getNextString(JsonParser jp) {
		String text = null;
		try {
			// Moves from a FIELD_NAME to its value and returns that value's text. For a JSON null,
			// Jackson gives "null", which the number readers check for.
			jp.nextToken();
			text = jp.getText();
		} catch (IOException e) {
			e.printStackTrace();
			String msg = "getNextString() - ERROR, an exception was thrown. Exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return text;
	}
	
	private static int getNextInt(JsonParser jp) {
		String text = getNextString(jp);
		int value = 0;
		// "42" gives 42, and null, "null" or "" give 0. Text that is not an integer makes parseInt
		// throw NumberFormatException.
		if(text != null && !text.equals("null") && !text.equals("")) 
			value = Integer.parseInt(text);
		return value;
	}
	
	private static float getNextFloat(JsonParser jp) {
		String text = getNextString(jp);
		float value = 0;
		if(text != null && !text.equals("null") && !text.equals("")) 
			value = Float.parseFloat(text.replaceAll(",", "."));
		return value;
	}
	
	private static boolean getNextBoolean(JsonParser jp) {
		int value = getNextInt(jp);
		// Expects numeric text: 1 or 2 give true, while 0 or null give false.
		return (value != 0);
	}
	
	private static void close(JsonParser parser) {
		try {
			parser.close();
		} catch (IOException e) {
			// A failure to close is only logged, and parse still returns normally.
			log.e("close() - ERROR, exception was thrown. Exception: " + e.toString());
		}
	}
	
	// logging is disabled for this parser
	private void log(String msg) {
	}

}
