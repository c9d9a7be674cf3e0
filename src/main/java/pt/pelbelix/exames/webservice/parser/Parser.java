/*
 * Reads JSON streams with Jackson's streaming parser and writes the decoded users, packs,
 * projects, categories, subcategories, questions, exams, summaries and resources through the
 * SQLite helper classes. Each public parse method builds a parser over the stream, resets the
 * replay flag, hands control to a nested chain of loops that consume tokens object by object, and
 * closes the parser. Every loop advances through getNextToken; unrecognizedFieldFound skips
 * unknown values and can set doit so that the next getNextToken returns the current token again.
 * The order of fields matters, because nested records take ids and types read so far, for example
 * a question's type must come before its answers. Questions and summaries also collect widget and
 * image references into sets shared with the replacer objects, and those sets are stored once the
 * array ends.
 */
package pt.pelbelix.exames.webservice.parser;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.datahelper.sqlitehelper.CategorySQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ProjectSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ResourceSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCategorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.models.Category;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.Project;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.Summary;
import pt.pelbelix.exames.models.SummaryImage;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.WidgetResource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.FasterSumImgsReplacer;
import pt.pelbelix.exames.utils.SummaryImagesReplacer;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.WidgetReplacer;

/**
 * Calls on one instance share doit, qst_position_exam, lastSubCatId and the two download sets, so
 * two parses running at once on the same instance would disturb each other's token replay,
 * numbering and collected resources.
 */
public class Parser {
	private static final String TAG = "Parser";
	/**
	 * CrashLog instance used for the error messages (log.e) and for building Crashlytics messages;
	 * calls written as this.log("...") go to the log(String) method, not to this field.
	 */
	CrashLog log = CrashLog.build(Parser.class.getSimpleName());
	
	private Context appContext;
	
	private QuestionSH qstHelper;
	private PackSQLiteHelper packHelper;
	private SummarySH smrHelper;
	private ExamSH examHelper;
	private ResourceSH resHelper;
	private UserSH userHelper;
	private CategorySQLiteHelper catHelper;
	private ProjectSH projHelper;
	private SubCategorySH subCatHelper;
	private SettingSQLiteHelper settingsHelper;
	
	private WidgetReplacer widgetReplacer;
	/**
	 * The same set object is given to widgetReplacer; parseQuestionsArray clears it at its start
	 * and passes it to qstHelper.addWidgetResources at its end.
	 */
	private HashSet<WidgetResource> widgetResToDownload;
	
	private SummaryImagesReplacer siReplacer;
	private FasterSumImgsReplacer fasterSiReplacer;
	
	/**
	 * Shared by both summary image replacers; parseSummariesArray clears it before the summaries
	 * and stores it after the last one.
	 */
	private HashSet<SummaryImage> imageToDownloadSummaries;
	
	private int _debug_max_unrec_to_show = 50;
	
	/**
	 * When false, the next getNextToken returns the current token again instead of advancing, then
	 * sets this back to true; unrecognizedFieldFound sets it to false after it has consumed a
	 * scalar value.
	 */
	private boolean doit = true;
	/**
	 * 1-based position given to the next exam question; parseExamsArray resets it to 1 for each
	 * exam and parseQuestionsArray increments it after each exam question.
	 */
	private int qst_position_exam = 1;
	/**
	 * Written by parseSubCategories at each subcategory id and reset to "" by
	 * parseSubCatFromProjectObject, which returns it as the question's or summary's subcategory.
	 */
	private String lastSubCatId = "";

	public Parser(Context appContext){
		this.appContext = appContext;
		this.settingsHelper = new SettingSQLiteHelper(appContext);
		this.subCatHelper = new SubCategorySH(appContext);
		this.catHelper = new CategorySQLiteHelper(appContext);
		this.projHelper = new ProjectSH(appContext);
		this.userHelper = new UserSH(appContext);
		this.packHelper = new PackSQLiteHelper(appContext);
		this.qstHelper = new QuestionSH(appContext);
		this.smrHelper = new SummarySH(appContext);
		this.examHelper = new ExamSH(appContext);
		this.resHelper = new ResourceSH(appContext);

		// One absolute path to the resources folder is handed to all three replacers.
		File localPath = Utils.getResourcesFolder(appContext);
		String localPathStr = localPath.getAbsolutePath();
		
		this.widgetResToDownload = new HashSet<WidgetResource>();
		this.widgetReplacer = new WidgetReplacer(localPathStr, this.widgetResToDownload);
		
		this.imageToDownloadSummaries = new HashSet<SummaryImage>();
		this.siReplacer = new SummaryImagesReplacer(localPathStr, this.imageToDownloadSummaries);
		
		// Both summary replacers get the same set, so whatever either one adds ends up in the
		// single collection that parseSummariesArray stores.
		this.fasterSiReplacer = new FasterSumImgsReplacer(localPathStr, this.imageToDownloadSummaries);
		
	}
	
	/**
	 * Packs from projectLst are stored one by one as each pack object closes; the User row and the
	 * logged_user setting are written only after the whole object is read. Each pack is linked to
	 * user.getId() as it stands at that moment, so only an "id" field placed before "projectLst"
	 * reaches the packs. A non-null username argument is kept in place of the JSON value.
	 */
	public void parseUserData(InputStream is, String token, String username, String password) {
		JsonFactory f = new JsonFactory();
		JsonParser jp = createJsonParser(f, is);
		// Clears any replay left pending by an earlier parse that stopped on an exception, so the
		// first token of this stream is not skipped.
		this.doit = true;
		User user = new User();
		
		// The root START_OBJECT matches none of the checked names, so it goes to
		// unrecognizedFieldFound, which reads the first field name and marks it for replay; the
		// next pass of this loop then handles that field.
		while (getNextToken(jp) != JsonToken.END_OBJECT) {
			String fieldname = getCurrentName(jp);
		    if ("projectLst".equals(fieldname)) { 
				// Set on the first token inside the first pack object and never reset. An
				// END_ARRAY seen before that point (an empty list) ends the pack list.
				boolean parserInsideObject = false; 
				this.packHelper.open();
		        packs:
		        while (getNextToken(jp) != JsonToken.END_ARRAY) { 
		        	ContentValues values = new ContentValues();
		        	
		            while (getNextToken(jp) != JsonToken.END_OBJECT) { 
		            	Log.i(TAG, "parseUserData: " + jp.getCurrentToken());
		            	// For the first pack, the token read here is its START_OBJECT, which
		            	// matches no name and passes through unrecognizedFieldFound to its first
		            	// field.
		            	if(!parserInsideObject && jp.getCurrentToken() == JsonToken.END_ARRAY){//terminou
		            		Log.e(TAG, "parseUserData: " + jp.getCurrentToken());
		            		break packs;
		            	}
		            	else{
		            		parserInsideObject = true;
		            	}
		                String namefield = getCurrentName(jp);
		                if ("id".equals(namefield)) { 
		                	getNextToken(jp);
		                    values.put("id", getText(jp));
		                    continue;
		                }
		                
		                if("description".equals(namefield)){ 
		                	getNextToken(jp);
		                	// Two fixed title prefixes are removed from the description; text that
		                	// contains neither is stored unchanged.
		                	String name = 
		                			getText(jp)
		                			.replace("Escola Virtual 2014/2015 - Prepara o Exame de ", "")
		                			.replace("Escola Virtual 2014/2015 - Prepara as Provas Finais de ", "");
		                	values.put("name", name);
		                	continue;
		                }
		                
		                if("projects".equals(namefield)){
		                	// parseEvalTypeAndTimeLimitFromProjs always puts time_limit, either
		                	// parsed or 120, so the check below can only fail for a pack that has
		                	// no "projects" field.
		                	parseEvalTypeAndTimeLimitFromProjs(values, jp);
		                	continue;
		                }
		                
		                if("version".equals(namefield)) {
		                	parseVersions(jp, values);
		                	continue;
		                }
		                
		                unrecognizedFieldFound(jp, "parseUserData()", namefield);
		            } 
		            this.log("parseUserData() - saving pack... ");
					String packId = values.getAsString("id");
					
					if ( !values.containsKey("time_limit") ) {
						String msg = "parseUserData() - ERROR, timeLimit wasnt set for pack: " + packId;
						Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
					}
					
					// eval_type has no default, so it is missing when no project object holds a
					// valid eval type; the pack is still saved after logging.
					if ( !values.containsKey("eval_type") ) {
						String msg = "parseUserData() - ERROR, evaltype wasnt set for pack: " + packId;
						Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
					}					
					
		        	// A pack object with none of the handled fields leaves values empty and is not
		        	// stored.
		        	if (values.size() > 0){
			        	this.packHelper.insertOrUpdatePack(values, user.getId());
			        }
		        }
		        // Runs after the normal end of the list and after break packs alike, so the helper
		        // opened above is always closed.
		        this.packHelper.close();
		        continue;
		    }
		    
		    if ("name".equals(fieldname)) { 
		        getNextToken(jp);
		        user.setName(getText(jp));
		        continue;
		    }
		    
		    if ("surname".equals(fieldname)) { 
		        getNextToken(jp);
		        user.setSurname(getText(jp));
		        continue;
		    }
		    
		    if ("firstName".equals(fieldname)) { 
		        getNextToken(jp);
		        user.setFirstName(getText(jp));
		        continue;
		    }
		    
		    if ("otherNames".equals(fieldname)) { 
		        getNextToken(jp);
		        user.setOtherNames(getText(jp));
		        continue;
		    }
		    
		    if ("username".equals(fieldname)) { 
		        getNextToken(jp);
		        if (username == null)
		        	username = getText(jp);
		        continue;
		    }
		    
		    if ("id".equals(fieldname)) { 
		        getNextToken(jp);
		        user.setId(getText(jp));
		        continue;
		    }
		    
		    this.unrecognizedFieldFound(jp, "parseUserData()", fieldname);
		}
		this.close(jp);
		this.log("saving user... ");
		// Password and username are not taken from the stream except when the username argument
		// was null.
		user.setPassword(password);
		user.setUsername(username);
		this.userHelper.open();
		this.userHelper.add(user);
		this.userHelper.close();
		
		this.settingsHelper.open();
		// Marks the user whose id was just read as logged in; if no "id" field came, this stores
		// whatever the new User holds as its id.
		this.settingsHelper.setSetting("logged_user", user.getId());
		this.settingsHelper.close();
		
	}
	
	/**
	 * Reads the version object into the *_version_server columns. A JSON null version is left out.
	 * Long.parseLong throws NumberFormatException for any other non-numeric text.
	 */
	private void parseVersions(JsonParser jp, ContentValues values){
		 // The first token read is the START_OBJECT of the version object, which matches none of
		 // the three names and passes through unrecognizedFieldFound to the first field inside.
		 while (getNextToken(jp) != JsonToken.END_OBJECT) { 
		        String namefield = getCurrentName(jp);
	            if ("examsVersion".equals(namefield)) { 
		            	getNextToken(jp);
		            	if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
		            		values.put("exams_version_server", Long.parseLong(getText(jp)));
		            	continue;
		            }
	            
		            
		        if ("questionsVersion".equals(namefield)) { 
		            getNextToken(jp);
		            if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
		            	values.put("questions_version_server", Long.parseLong(getText(jp)));
		            continue;
			    }
		        
		        if ("summariesVersion".equals(namefield)) { 
		            getNextToken(jp);
		            if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
		            	values.put("summaries_version_server", Long.parseLong(getText(jp)));
		            continue;
			     }
		        
		        this.unrecognizedFieldFound(jp, "parseUserData()[version]", namefield);
		 } 
	}
	
	/**
	 * Walks the array of project objects. Until both values have been found, a later usable value
	 * overwrites an earlier one. For example, [{timelimit:90},{timelimit:60,eval_type:valid}]
	 * stores 60. But [{timelimit:90,eval_type:valid},{timelimit:60}] stores 90, because the second
	 * object is skipped once both are saved.
	 */
	private void parseEvalTypeAndTimeLimitFromProjs(ContentValues values, JsonParser jp){
		boolean isEvalTypeSaved = false;
		boolean isTimeLimitSaved = false;
		while ( getNextToken(jp) != JsonToken.END_ARRAY ) { 
			while ( getNextToken(jp) != JsonToken.END_OBJECT ) { 
				String namefield = getCurrentName(jp);
				
				// both values already found; the remaining fields are skipped
				if ( isEvalTypeSaved && isTimeLimitSaved ) {
					this.unrecognizedFieldFound(jp, "parseEvalTypeAndTimeLimitFromProjs()", namefield);
					continue;
				}
				
				if ("timelimit".equals(namefield)) { 
					getNextToken(jp);
					int timeLimit = parseTimeLimit(getText(jp));
					// -1 marks an absent time limit, so a literal -1 in the data is also treated
					// as absent.
					if ( timeLimit != -1 ) {
						values.put("time_limit", timeLimit);
						isTimeLimitSaved = true;
					}
					continue;
				}
				
				if("eval_type".equals(namefield)) { 
					getNextToken(jp);
					String evalTypeStr = getText(jp);
					// An eval_type rejected by Utils.isValidEvalTypeStr is not stored, which lets
					// a later project object still supply one.
					if (Utils.isValidEvalTypeStr(evalTypeStr)){
		            	values.put("eval_type", evalTypeStr);
		            	isEvalTypeSaved = true;
		            }
		            continue;
		        }
				
				this.unrecognizedFieldFound(jp, "parseEvalTypeAndTimeLimitFromProjs()", namefield);
			}
		}
		// Default of 120 when no project object gave a usable time limit, e.g. every timelimit was
		// null or "".
		if (!isTimeLimitSaved){
			values.put("time_limit", 120);
		}
	}
	
	/**
	 * Maps null, the text "null" and "" to -1; other text goes to Integer.parseInt, so "90" gives
	 * 90 and non-numeric text such as "1h" throws NumberFormatException to the caller.
	 */
	private int parseTimeLimit(String text) {
		if ( text == null || text.equals("null") || text.equals("") ){
			return -1;
		}
		else{
			return Integer.parseInt(text);
		}
	}
	
	
	/**
	 * Entered while the current token is the "categories" field name. The first outer pass reads
	 * the START_ARRAY, and the inner loop then reads the first category's START_OBJECT and passes
	 * it through unrecognizedFieldFound. Subcategories are stored while the category is still
	 * being read, so they reach the database before their category, which is stored when its
	 * closing brace is reached.
	 */
	private void parseCategories(JsonParser jp, String proj_id) { 
		     while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
				Category cat = new Category();
				
		        while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
		            String namefield = this.getCurrentName(jp);
		            if ("categoryid".equals(namefield)) { 
		            	this.getNextToken(jp);
		                cat.setId(this.getText(jp));
		                continue;
		            }
		            
		            if("category".equals(namefield)) { 
		            	this.getNextToken(jp);
		            	cat.setName(this.getText(jp));
		                continue;
		            }
		            
		            if("subcategories".equals(namefield)) { 
		            	// Subcategories are linked to the category id read so far, so "categoryid"
		            	// must come before "subcategories" in each category.
		            	this.parseSubCategories(jp, cat.getId());
		                continue;
		            }
		            
		            this.unrecognizedFieldFound(jp, "parseCategories()", namefield);
		        } 
		        cat.setProjectId(proj_id);
				catHelper.open();
				catHelper.addCategory(cat);
				catHelper.close();
		    } 
		
	} 
	
	/**
	 * Entered the same way as parseCategories, at the "subcategories" field name; each subcategory
	 * is stored when its object closes, with the category id passed in.
	 */
	private void parseSubCategories(JsonParser jp, String cat_id) { 
	   	 while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
		      	SubCategory scat = new SubCategory();
		            while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
		                String namefield = this.getCurrentName(jp);
		                if ("subcategoryid".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	scat.setId(this.getText(jp));
		                	// Updated at every id, so after a whole project tree it holds the id
		                	// of the last subcategory read across all its categories.
		                	this.lastSubCatId = scat.getId();
		                    continue;
		                }
		                
		                if("subcategory".equals(namefield)) { 
				           	this.getNextToken(jp);
				           	scat.setName(this.getText(jp));
				            continue;
				        }
		                
		                this.unrecognizedFieldFound(jp, "parseSubCategories()", namefield);
		            } 
		            scat.setCategoryId(cat_id);
		            this.subCatHelper.open();
		            this.subCatHelper.add(scat);
		            this.subCatHelper.close();
		    }  
	   } 
	
	
	 /**
	  * An empty exam id makes parseQuestionsArray store these as exercise questions and shuffle
	  * answers of "em" questions as well as "or" ones.
	  */
	 public void parseRandomQuestions(InputStream is, String packId) {
		 this.log("parseRandomQuestions()");
		 JsonFactory f = new JsonFactory();
		 JsonParser jp = this.createJsonParser(f, is);
		 this.doit = true;
		 this.parseQuestionsArray(jp, "", packId);
		 this.close(jp);
	}
	 
	 /**
	  * Exams are stored through parseExamsArray, which also stores each exam's questions while the
	  * exam object is being read.
	  */
	 public void parseExams(InputStream is, String packId, boolean areModelExams) {
		 this.log("parseExams() - areModelExams: " + areModelExams);
		 JsonFactory f = new JsonFactory();
		 JsonParser jp = this.createJsonParser(f, is);
		 this.doit = true;
		 this.parseExamsArray(jp, packId, areModelExams);
		 this.close(jp);
	}
	 
	public void parseSummaries(InputStream is, String packId) {
		 this.log("parseSummaries()");
		 JsonFactory f = new JsonFactory();
		 JsonParser jp = this.createJsonParser(f, is);
		 this.doit = true;
		 this.parseSummariesArray(jp, packId);
		 this.close(jp);
	}
	
	/**
	 * Fisher–Yates shuffle done in place on the given array, which is also returned. For three
	 * elements, i=2 swaps with a random j in 0..2, then i=1 with j in 0..1, and i=0 swaps with
	 * itself.
	 */
	public static JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
        Random rnd = new Random();
        for (int i = array.length() - 1; i >= 0; i--)
        {
              int j = rnd.nextInt(i + 1);
              Object object = array.get(j);
              array.put(j, array.get(i));
              array.put(i, object);
        }
        return array;
    }
	
	/**
	 * Entered either at the root of a stream, where the first pass reads the root START_ARRAY and
	 * the first question's START_OBJECT passes through unrecognizedFieldFound, or after
	 * parseExamsArray has already read the "questions" START_ARRAY. Each question is stored when
	 * its object closes. Because the widget set is cleared here and stored at the end, each exam's
	 * questions are stored as a separate batch of widgets.
	 */
	private void parseQuestionsArray(JsonParser jp, String examId, String packId) {
		 this.log("parseQuestionsArray()");
		 this.widgetResToDownload.clear();
		 this.qstHelper.open();
	     while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
		      	Question qst = new Question();
		            while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
		                String namefield = this.getCurrentName(jp);
		                if ("type".equals(namefield)) { 
			                this.getNextToken(jp);
		                	qst.setType(this.getText(jp));
		                    continue;
		                }
		                
		                if("id".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	qst.setId(this.getText(jp));
		                	this.log("parseQuestionsArray() - questionId: " + qst.getId());
		                    continue;
		                }
		                
		                if("question".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	String question =  this.getText(jp);
		                	// Widgets are replaced using the question id read so far, so "id" must
		                	// come before "question", "resolution" and "answers" for the id to be
		                	// attached.
		                	String replacedQuestion = widgetReplacer.replaceWidgets(question, qst.getId());
		                	qst.setQuestion(replacedQuestion);
		                	continue;
		                }
		                
		                if("excerpt".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	qst.setExcerpt(this.getText(jp));
		                	continue;
		                }
		                
		                if("project".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	// The returned value is the last subcategory id found anywhere in the
		                	// project tree, or "" if it has none.
		                	String qst_subcat = this.parseSubCatFromProjectObject(jp, packId);
		                	qst.setSubCategoryId(qst_subcat);
		                	continue;
		                }
		                
		                if("auditing".equals(namefield)) {
		                	this.getNextToken(jp);
		                	this.parseQuestionAuditing(jp, qst);
		                	continue;
		                }
		                
		                if("text".equals(namefield)) {
		                	this.getNextToken(jp);
		                	qst.setText(this.getText(jp));
		                	continue;
		                }
		                
		                if("resources".equals(namefield)){
		                	this.getNextToken(jp);
		                	if (this.getText(jp) != "null")
		                		this.parseResources(jp, qst, null);
		                	continue;
		                }
		                
		                if("resolution".equals(namefield)) {
		                	this.getNextToken(jp);
		                	String resolution = this.getText(jp);
		                	String replacedRes = widgetReplacer.replaceWidgets(resolution, qst.getId());
		                	qst.setResolution(replacedRes);
		                	continue;
		                }
		                
		                if("answers".equals(namefield)){
		                	this.getNextToken(jp);

		                	// The answers value is rebuilt as JSON text; in the rebuilt text every
		                	// scalar becomes a JSON string, e.g. true becomes "true".
		                	String answers_json = this.parseAndGetJson(jp);
		                	String replacedAnswers_json = widgetReplacer.replaceWidgets(answers_json, qst.getId());
		                	
		                	/* open questions dont have slot options so the call to replace widgets will always return the same 'answers_json'
		                	 * so we only need to shuffle in case it's not an open question
		                	 */

		                	if (qst.getType().equals("or") || 
		                			(qst.getType().equals("em") && examId.equals(""))){

		                			// "or" answers are always shuffled and "em" answers only for
		                			// exercise questions; qst.getType() must already be set, so
		                			// "type" has to come before "answers". Shuffling repeats until
		                			// the text differs from the original: for two distinct answers
		                			// [A,B], each try gives [B,A] with probability 1/2, so the
		                			// stored order ends up [B,A].
		                			String old_json = replacedAnswers_json;
									try {
										// fewer than two answers can't be reordered
										while(old_json.equals(replacedAnswers_json)
												&& new JSONArray(replacedAnswers_json).length() > 1)
											replacedAnswers_json =
												shuffleJsonArray(new JSONArray(replacedAnswers_json)).toString();
									} 
									catch (JSONException e) {
										// On a JSONException replacedAnswers_json keeps the last
										// value that was fully built, so the question is still
										// stored.
										Log.e("debug-shuffle", "parsing error while shuffling.");
									}
		                	}
		                	
		                	qst.setAnswerJson(replacedAnswers_json);
		                	continue;
		                }
		                
		                if("answer".equals(namefield)) {
		                	this.getNextToken(jp);

		                	// The open answer object is rebuilt as text and only its "topics"
		                	// array is kept, after widget replacement with the question id.
		                	String answerJson = this.parseAndGetJson(jp);
                			/* save only the topics since we dont want slot options
                			 *  open questions have a singular answer and the slots are topics */
		                	String topicsJson = this.getOpenAnswerTopics(answerJson);
		                	String replacedTopicsJson = widgetReplacer.replaceWidgets(topicsJson, qst.getId());
		                	qst.setAnswerJson(replacedTopicsJson);
		                	continue;
		                }
		                
		                this.unrecognizedFieldFound(jp, "parseQuestions()", namefield);
		            } 
		            this.log("parseQuestionsArray() - saving question... ");
		            
		            // Exam questions receive consecutive positions in the order they appear, e.g.
		            // 1, 2, 3; exercise questions get no position here.
		            if(!examId.equals("")){
		            	qst.setPosition(this.qst_position_exam);
		            	this.qstHelper.addExamQuestion(qst, examId);
		            	this.qst_position_exam++;
		            }
		            else
		            	this.qstHelper.addExerciseQuestion(qst);
		            
		    } 
	     // All widget references gathered during this call are stored in one call before the
	     // helper is closed.
	     this.qstHelper.addWidgetResources(this.widgetResToDownload);
	     this.qstHelper.close();
	}
	
	
	/**
	 * Returns the "topics" array as text, or null when answerJson is not a JSON object or has no
	 * "topics" array; the JSONException is printed and sent to Crashlytics.
	 */
	private String getOpenAnswerTopics(String answerJson) {
		JSONObject answerJsonObj;
		String topicsJson = null;
		try {
			answerJsonObj = new JSONObject(answerJson);
			JSONArray jsonArray = answerJsonObj.getJSONArray("topics");
			topicsJson = jsonArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "getOpenAnswerTopics() - ERROR, exception caught: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		
		return topicsJson;
	}

	/**
	 * Isn't supposed to retrieve a Project
	 * 
	 * This function invokes the proj parsing because it was messy to create a function to read the tree structure of a project
	 * since the project tree of questions data is different from the project tree of the pack data.
	 * But the project tree of questions contains the subcategories, which are very useful to know so they are extracted.
	 * 
	 * @param jp
	 * @param packId
	 * @return last sub category id of the last project read
	 */
	private String parseSubCatFromProjectObject(JsonParser jp, String packId) {
		// Reset so that a project with no subcategories yields "" instead of the value left by the
		// previous project.
		this.lastSubCatId = "";
		Project proj = new Project();
	      // Entered after the caller has read the project's START_OBJECT, so the first token read
	      // here is its first field name.
	      while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
	            String namefield = this.getCurrentName(jp);
	            if ("id".equals(namefield)) { 
	            	this.getNextToken(jp);
	                proj.setId(this.getText(jp));
	                continue;
	            }
	            
	            if("project".equals(namefield)) { 
	            	this.getNextToken(jp);
	            	proj.setName(this.getText(jp));
	                continue;
	            }
	            
	            if("categories".equals(namefield)){ 
	            	// Categories are linked to the project id read so far, so "id" must come
	            	// before "categories".
	            	this.parseCategories(jp, proj.getId());
	                continue;
	            }
	            this.unrecognizedFieldFound(jp, "parseSubCatFromProjectObject()", namefield);
	      } 
	   this.projHelper.open();
	   // The project is stored with the pack id after its categories and subcategories have
	   // already been stored.
	   this.projHelper.addProject(proj, packId);
	   this.projHelper.close();
	   return this.lastSubCatId;
	} 
	
	/**
	 * Question resources or Summary resources will not be null simultaneously, 
	 * so when one of the objects is null, we can assume the resource belongs to the other.
	 */
	private void parseResources(JsonParser jp, Question qst, Summary smr){
		 // Entered after the caller has read the START_ARRAY, so the first pass reads the first
		 // resource's START_OBJECT and the inner loop starts at its first field.
		 while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
			 	Resource res = new Resource();
	            while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
	                String namefield = this.getCurrentName(jp);
	                if ("id".equals(namefield)) { 
		                this.getNextToken(jp);
	                	res.setId(this.getText(jp));
	                    continue;
	                }
	                
	                if("type".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setType(this.getText(jp));
			            continue;
			        }
	                
	                if("location".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setLocation(this.getText(jp));
			            continue;
			        }
	                
	                if("video".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setVideo(this.getText(jp));
			            continue;
			        }
	                
	                if("content".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setContent(this.getText(jp));
			            continue;
			        }
	                
	                if("width".equals(namefield)) { 
			           	this.getNextToken(jp);
			           	// Width and height go through getIntIfNotNull, e.g. "320" gives 320 and a
			           	// JSON null gives 0.
			           	res.setWidth(this.getIntIfNotNull(this.getText(jp)));
			            continue;
			        }
	                
	                if("height".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setHeight(this.getIntIfNotNull(this.getText(jp)));
			            continue;
			        }
	                
	                if("title".equals(namefield)) { 
			           	this.getNextToken(jp);
			            res.setTitle(this.getText(jp));
			            continue;
			        }
	                
	                this.unrecognizedFieldFound(jp, "parseResources()", namefield);
	            } 
	            this.log("saving resource... ");
	            // Each resource opens and closes its helper on its own; with both qst and smr null
	            // the resource is read but not stored.
	            if(qst != null){
	            	this.qstHelper.open();
			        this.qstHelper.addQuestionResource(res, qst.getId());
			        this.qstHelper.close();
	            }else if(smr != null){
	            	this.smrHelper.open();
	            	this.smrHelper.addSummaryResource(res, smr.getId());
	            	this.smrHelper.close();
	            }
	    } 
	    
		
	}
	
	/**
	 * Entered after the caller has read the auditing START_OBJECT; only "creation" and
	 * "lastupdate" are kept, and other fields are skipped.
	 */
	private void parseQuestionAuditing(JsonParser jp, Question qst){
		 while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
	        String namefield = this.getCurrentName(jp);
	        if ("creation".equals(namefield)) { 
		                this.getNextToken(jp);
	                	qst.setCreatedDate(this.getText(jp));
	                    continue;
	                }
	                
	           if("lastupdate".equals(namefield)) { 
			           this.getNextToken(jp);
			           qst.setLastUpdate(this.getText(jp));
			           continue;
			       }
	                
	        this.unrecognizedFieldFound(jp, "parseQuestionAuditing()", namefield);
	    } 
	}
	
	/**
	 * Entered at the root of an exams stream, with the root START_ARRAY and the first exam's
	 * START_OBJECT handled as in parseQuestionsArray. Each exam is stored when its object closes,
	 * after its questions have already been stored.
	 */
	private void parseExamsArray(JsonParser jp, String packId, boolean isModelExams) {
		 this.log("parseExamsArray()");
	     while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
		      	Exam exam = new Exam();
		      	// Positions start again at 1 for every exam object.
		      	this.qst_position_exam = 1;
		            while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
		                String namefield = this.getCurrentName(jp);
		                if ("id".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setId(this.getText(jp));
		                    continue;
		                }
		                
		                if ("eval_type".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	String evalTypeStr = this.getText(jp);
		                	
		                	// Fills the pack's eval type from the exam only while the pack reports
		                	// -1. For example, a pack saved from user data with a valid eval type
		                	// keeps it, whatever the exams say.
		                	if (Utils.isValidEvalTypeStr(evalTypeStr)){
		                		this.packHelper.open();
		                		Pack pack = this.packHelper.getPack(packId);
		                		
		                		if (pack.getEvalType() == -1) {
		                			ContentValues values = new ContentValues();
			        	            values.put("eval_type", evalTypeStr);
			        	            this.packHelper.updatePack(values, packId);
		                		}
		        	            this.packHelper.close();
		                	}
		                	
		                    continue;
		                }
		                
		                if("timeLimit".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setTimeLimit(this.getIntIfNotNull(this.getText(jp)));
		                	continue;
		                }
		                
		                if("projectId".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setProjectId(this.getText(jp));
		                	continue;
		                }
		                
		                if("createddate".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setCreatedDate(this.getText(jp));
		                	continue;
		                }
		                
		                if("lastupdate".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setLastUpdate(this.getText(jp));
		                	continue;
		                }
		                
		                if("questions".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	// Questions are linked to the exam id read so far; if "id" has not
		                	// come yet and the id is "", parseQuestionsArray stores them as
		                	// exercise questions instead.
		                	this.parseQuestionsArray(jp, exam.getId(), packId);
		                	continue;
		                }
		                
		                if("title".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setTitle(this.getText(jp));
		                	continue;
		                }
		                
		                if("type".equals(namefield)) { 
		                	this.getNextToken(jp);
		                	exam.setType(this.getText(jp));
		                	continue;
		                }
		                
		                if("classifications".equals(namefield)){
		                	this.getNextToken(jp);
		                	String classificationsJson = this.parseAndGetJson(jp);
		                	exam.setClassificationsJson(classificationsJson);
		                	continue;
		                }
		                
		                this.unrecognizedFieldFound(jp, "parseExamsArray()", namefield);
		            } 
		            // An exam whose id is "" is not stored.
		            if(!exam.getId().equals("")){
			            this.examHelper.open();
			            this.examHelper.addExam(exam);
			            this.examHelper.close();
		            }
		            
		    } 
	}
	
	/**
	 * Entered at the root of a summaries stream. One open helper serves the whole array; each
	 * summary is stored when its object closes. The image references gathered through
	 * fasterSiReplacer are stored together after the last summary.
	 */
	private void parseSummariesArray(JsonParser jp, String packId) {
		this.log("parseSummariesArray()");
		this.imageToDownloadSummaries.clear();
        this.smrHelper.open();
     while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
	      	Summary smr = new Summary();
	            while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
	                String namefield = this.getCurrentName(jp);
	                if ("id".equals(namefield)) { 
	                	this.getNextToken(jp);
	                	smr.setId(this.getText(jp));
	                    continue;
	                }
	                
	                if ("project".equals(namefield)) { 
	                	this.getNextToken(jp);
	                	String smr_subcat = this.parseSubCatFromProjectObject(jp, packId);
	                	smr.setSubCategoryId(smr_subcat);
	                	continue;
	                }
	                
	                if("title".equals(namefield)) { 
	                	this.getNextToken(jp);
	                	smr.setTitle(this.getText(jp));
	                	continue;
	                }
	                
	                if("resources".equals(namefield)){
	                	this.getNextToken(jp);
	                	if (this.getText(jp) != "null")
	                		this.parseResources(jp, null, smr);
	                	continue;
	                }
	                
	                if("data".equals(namefield)) {
	                	this.getNextToken(jp);
	                	
	                	String content = this.getText(jp);
	                	// The replacer gets the summary id read so far, so "id" must come before
	                	// "data".
	                	String replacedContent = this.fasterSiReplacer.replace(smr.getId(), content);
	                	smr.setContent(replacedContent);
	                	continue;
	                }
	                this.unrecognizedFieldFound(jp, "parseSummariesArray()", namefield);
	            } 
	            this.log("parseSummariesArray() - saving summary... ");
	            this.smrHelper.addSummary(smr);
	            
	    } 
     
     this.smrHelper.addSummaryImageResources(this.imageToDownloadSummaries);
     
     this.smrHelper.close();
	}
	
	/**
	 * Maps the text "null" and "" to 0 and parses anything else, e.g. "45" gives 45; non-numeric
	 * text throws NumberFormatException.
	 */
	private int getIntIfNotNull(String str){
		return ((str.equals("null") || str.equals("")) ? 0 : Integer.parseInt(str));
	}
	
	
	/**
	 * Skips the value of an unknown field. For an object or array value, skipChildren leaves the
	 * parser on its closing token. For "foo":5, this reads the number and sets doit false. The
	 * caller's loop then gets the number again, its name is still "foo", so this runs once more.
	 * It reads the next token, either a field name or END_OBJECT, and marks that token for replay
	 * so the loop handles it next.
	 */
	private void unrecognizedFieldFound(JsonParser jp, String func_name, String namefield){
		try{
			JsonToken token_next = this.getNextToken(jp);
			if(token_next == JsonToken.START_OBJECT || token_next == JsonToken.START_ARRAY)
				jp.skipChildren();
			else
				this.doit = false;
		}catch (Exception e){
			this.log.e("unrecognizedFieldFound() - ERROR, an exception was thrown. Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The current token must be the value's first token. Example: for {"a":[1]}, getText gives
	 * "{". The object part gives "\"a\":[\"1\"]},", and the trailing comma is cut, giving
	 * {"a":["1"]}. A scalar value is returned as its plain text.
	 */
	private String parseAndGetJson(JsonParser jp) {
		String json = this.getText(jp);
        if(jp.getCurrentToken() == JsonToken.START_ARRAY)
        	json += this.parseAndGetJsonArray(jp);
        else if(jp.getCurrentToken() == JsonToken.START_OBJECT){
        	json += this.parseAndGetJsonObject(jp);
        	if(json.length() > 0)
        		json = json.substring(0, json.length() - 1);
        }
        return json;
   }
	
	/**
	 * Called with the current token on START_ARRAY; returns the elements followed by "]", without
	 * the opening "[" that the caller has already appended. Object elements come back from
	 * parseAndGetJsonObject with their own trailing comma, and scalars are quoted and followed by
	 * a comma.
	 */
	private String parseAndGetJsonArray(JsonParser jp){
		String json_arr = "";
		 while (this.getNextToken(jp) != JsonToken.END_ARRAY) { 
			    if(jp.getCurrentToken() == JsonToken.START_OBJECT){
			    	json_arr += this.getText(jp);
			    	json_arr += this.parseAndGetJsonObject(jp);
			    }else{
			    	if(!this.stringHasQuotes(this.getText(jp)))
			    		json_arr += JSONObject.quote(this.getText(jp));
			    	else
			    		json_arr += JSONObject.quote(this.getText(jp).substring(1, this.getTextLength(jp) - 1));
	 		    	json_arr += ",";
			    }
	    }
		 // Cuts the last element's comma; an empty array gives just "]", which the caller turns
		 // into "[]".
		 if(json_arr.length() > 0)
			 json_arr = json_arr.substring(0, json_arr.length() - 1);
		 return json_arr + "]";
	   
	}
	
	/**
	 * True only for text of length two or more that starts and ends with a double quote, e.g.
	 * "\"x\"" but not "\"".
	 */
	private boolean stringHasQuotes(String txt){
		if(txt.length() >= 2)
			return txt.substring(0, 1).equals("\"") && txt.substring(txt.length() - 1, txt.length()).equals("\"");
		else
			return false;
	}
	
	/**
	 * Called with the current token on START_OBJECT; returns "name":value pairs joined by commas
	 * and ends with "},", without the opening "{". Callers remove the trailing comma where it does
	 * not belong, and an empty object gives "},", which becomes "{}".
	 */
	private String parseAndGetJsonObject(JsonParser jp){
		String json_obj = "";
		 while (this.getNextToken(jp) != JsonToken.END_OBJECT) { 
			    String namefield = this.getCurrentName(jp);
			    json_obj += "\"" + namefield + "\":";
		    	this.getNextToken(jp);
		    	if(jp.getCurrentToken() == JsonToken.START_ARRAY){
		    		json_obj += this.getText(jp);
		    		json_obj += this.parseAndGetJsonArray(jp);
		    	}else if(jp.getCurrentToken() == JsonToken.START_OBJECT){
		    		json_obj += this.getText(jp);
		    		json_obj += this.parseAndGetJsonObject(jp);
		    		// Turns the nested object's ending "}," into "}" before this field's own comma
		    		// is added below.
		    		if(json_obj.length() > 0)
		    			json_obj = json_obj.substring(0, json_obj.length() - 1);
		    	}else{
		    		if(!this.stringHasQuotes(this.getText(jp)))
			    		json_obj += JSONObject.quote(this.getText(jp));
			    	else
			    		json_obj += JSONObject.quote(this.getText(jp).substring(1, this.getTextLength(jp) - 1));
		    	}
		    	
		    	json_obj += ",";
	    }
		 if(json_obj.length() > 0)
			 json_obj = json_obj.substring(0, json_obj.length() - 1);
		 return json_obj + "},";
	}
	
	/**
	 * Returns -1 if Jackson throws IOException; the callers use the result as the end index of a
	 * substring.
	 */
	private int getTextLength(JsonParser jp){
		try {
			return jp.getTextLength();
		} catch (IOException e) {
			e.printStackTrace();
	   	    String msg = "getTextLength() - ERROR, exceptions thrown. Returning -1. Exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return -1;
	}
	
	/**
	 * Debug function used as stub in replacement of the Log.i function. 
	 */
	private void log(String msg){
	}
	
	/**
	 * Returns the next token. When doit has been cleared (after an unrecognized scalar value was read),
	 * the current token is returned once more instead and doit is set back to true. Throws
	 * IllegalStateException when the input breaks off or ends, so no parse loop waits for a token
	 * that never comes.
	 */
	private JsonToken getNextToken(JsonParser jp){
		try{
			if(this.doit){
				JsonToken token = jp.nextToken();
				if(token != null)
					return token;
			}
			else{
				this.doit = true;
				return jp.getCurrentToken();
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.log.e("getNextToken() - ERROR, an exception was thrown or the input ended.");
		throw new IllegalStateException("getNextToken() - the input broke off or ended");
	}
	
	/**
	 * Returns null instead of throwing, after logging the error.
	 */
	private JsonToken getCurrentToken(JsonParser jp){
		try{
			return jp.getCurrentToken();
			
		}catch (Exception e) {
			this.log.e("getCurrentToken() - ERROR, an exception was thrown. Exception: " + e.toString());
		}
		return null;
	}
	
	/**
	 * A failure while closing is only logged; the stream passed in is left to Jackson's close
	 * handling.
	 */
	private void close(JsonParser jp){
		try {
			jp.close();
		} catch (IOException e) {
			this.log.e("close() - ERROR, exception was thrown. Exception: " + e.toString());
		}
	}
	
	/**
	 * Returns null if the factory throws; the error is only logged and the null parser goes on to
	 * the caller.
	 */
	private JsonParser createJsonParser(JsonFactory f, InputStream is) {
		JsonParser jp = null;
		try{
			jp = f.createJsonParser(is);
		} catch (Exception e) {
			this.log.e("createJsonParser() - ERROR, exception was thrown. Exception: " + e.toString());
		}
		return jp;
	}
	
	/**
	 * Returns null if Jackson throws IOException.
	 */
	private String getText(JsonParser jp){
		try {
			return jp.getText();
		} catch (IOException e) {
			e.printStackTrace();
			this.log.e("getText() - ERROR, an exception was thrown. Will return null.");
		}
		return null;
	}
	
	/**
	 * Jackson also gives null for tokens that have no field name, such as the root object or an
	 * object inside an array; none of the checked names equals null, so such tokens go to
	 * unrecognizedFieldFound.
	 */
	private String getCurrentName(JsonParser jp){
		try {
			return jp.getCurrentName();
		} catch (IOException e) {
			e.printStackTrace();
			this.log.e("getCurrentName() - ERROR, an exception was thrown. Will return null.");
		}
		return null;
	}
}
