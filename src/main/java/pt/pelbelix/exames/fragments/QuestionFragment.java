/*
 * Shows one question in a WebView and, in exercise mode, grades it and records statistics. One of
 * three factory methods sets the mode arguments. onCreateView opens the SQLite helpers, loads the
 * question (random for exercises, by id for exams and self-evaluation) and builds an HTML page
 * from an asset template, MathJax and a small JavaScript bridge. When the page reports full
 * progress, a JavaScript call builds the question from its text, answer key, resolution, resource
 * snippet and any saved answer. Answers come back through setLastUserAnswer; the verify button
 * compares them with the key, updates counts and may fetch more questions in the background, and a
 * second click replaces this fragment with a fresh one.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.ImageActivity;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.activities.ShowResourceActivity;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.CategorySQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCategorySH;
import pt.pelbelix.exames.eventbus.ImageClickedEvent;
import pt.pelbelix.exames.eventbus.ProgressUpdateEvent;
import pt.pelbelix.exames.eventbus.QuestionAnsweredEvent;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.models.Category;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamAnswer;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilLoader;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.fullscreenvideos.FSVWebViewClient;
import pt.pelbelix.exames.utils.fullscreenvideos.FullScreenVideoWCC;
import pt.pelbelix.exames.utils.views.ProperWebView;
import pt.pelbelix.exames.webservice.JacksonResult;
import pt.pelbelix.exames.webservice.KalturaTask;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * ResumableFragment supplies onResumeFragment, and KalturaTask.KalturaRequester supplies
 * onKalturaFinished, which receives the video HTML built for the ids in videoIds.
 */
public class QuestionFragment extends Fragment implements ResumableFragment, KalturaTask.KalturaRequester {


	// constants
	private static final String TAG = QuestionFragment.class.getSimpleName();
	private static final int QUESTION_REQUESTS_LIMIT = 50;

	// class fields
	CrashLog log = CrashLog.build(TAG);
	/**
	 * Static, so it is shared by every instance: once any fragment starts a question download, the
	 * others skip starting another in checkIfMoreQuestionsAreNeeded.
	 */
	public static boolean isDownloadingQuestions = false;
			
	// xml fields
	@InjectView(R.id.webView) ProperWebView webView;
	@InjectView(R.id.tv_project) TextView tvProject;
	@InjectView(R.id.tv_category) TextView tvCategory;
	@InjectView(R.id.tv_verify_continue_btn) TextView tvVerifyContinueBtn;
	@InjectView(R.id.tv_message) TextView tvMessage;
	@InjectView(R.id.tv_right_answers) TextView tvRightAns;
	@InjectView(R.id.tv_given_answers) TextView tvGivenAns;
	@InjectView(R.id.iv_spinning_loader) ImageView ivLoader;
	@InjectView(R.id.rl_verify_continue_btn) RelativeLayout rl_verify_continue_btn;
	@InjectView(R.id.view_action_bar_padding) View view_action_bar_padding;
	@InjectView(R.id.rl_loader) RelativeLayout rlLoader;
	@InjectView(R.id.ll_top_part) LinearLayout llTopPart;
	@InjectView(R.id.ll_right_given_answers) LinearLayout llRightGivenAns;
	FrameLayout customViewContainer;
	
	// other fields
	public Map<String, String> questionTypes = new HashMap<String, String>();
	LayoutInflater mInflater;
	SubCategory subcat ;
	private Question question;
	ExerciseHistory exercHist;
	private ArrayList<String> subCatIds = null;
	private String questionId = null;
	/**
	 * False until the first click on the verify button grades the answer; after that the same
	 * button moves on to the next question.
	 */
	boolean isAnsweredVerified = false;
	/**
	 * Answer JSON last reported from the page; an empty string is turned into "[]" before grading.
	 */
	private String lastUserAnswer = "";
	ViewInitializer vInit;
	/**
	 * Set by getResolution from the question's resolution streams; requestVideos does nothing
	 * while it is null or empty.
	 */
	private String[] videoIds;
	private ArrayList<Resource> questionResources = null;
	public boolean is_exam = false;
	private boolean isInSelfEval;
	String examId = "";
	public boolean is_review = false;
	private ExamProgressFragment examGlobalFragment;
	private boolean isPhone;
	boolean isDownloadingResources = false;
	private boolean isInExercises = false;
	int requestsCount = 0;
	private int exercHistId;
	private ExamAnswer examAnswer;
	private JSInterface myJSInterface;
	/**
	 * One-based position of this question in the exam slider: it is shown as is and used as index
	 * posInSlider-1 into the exam's classification array.
	 */
	private int posInSlider ;
	private int totalQuestions;
	
	// helpers
	PackSQLiteHelper packHelper;
	QuestionSH questionHelper;
	CategorySQLiteHelper catHelper;
	SubCategorySH subCatHelper;
	QuestionAnswerSH questionAnswerHelper;
	ExamAnswerSH examAnswerHelper;
	ExerciseHistorySH exercHHelper;

	Pack currentPack;
	CurrentUserPack cup;

	private int hasFocus = -1;
	/**
	 * Guards setWebViewJsonEcode so the question is built only once, even though progress can
	 * reach 100 more than once.
	 */
	boolean webviewLoaded = false;

	

	/**
	 * In exam mode the answer is saved right away and QuestionAnsweredEvent is posted; in
	 * self-evaluation it is saved without the event. In exercise mode it is only kept in the field
	 * until verifyAnswer grades it.
	 */
	public void setLastUserAnswer(String lastUserAnswer){
		
		this.lastUserAnswer = lastUserAnswer;
		
		log.i("setLastUserAnswer() - lastUserAnswer: " + lastUserAnswer);
		
		if (is_exam) {
			examAnswer.setAnswerJson(lastUserAnswer);
			examAnswerHelper.insertOrUpdate(examAnswer);
			EventBus.getDefault().post(new QuestionAnsweredEvent());
		}
		else if (isInSelfEval) {
			examAnswer.setAnswerJson(lastUserAnswer);
			examAnswerHelper.insertOrUpdate(examAnswer);
		}
	}
	/**
	 * examAnswer is set only by setExamStuff, so this works only in exam and self-evaluation
	 * modes.
	 */
	public void setCheckLater(boolean check){
		examAnswer.setMarkedAsDoubt(check);
		examAnswerHelper.insertOrUpdate(examAnswer);
	}

	//
	// fragment creation
	//
	public static QuestionFragment newExercisesInstance(ArrayList<String> subCatIds, int exercHistId) {

		// The exercise mode has no question id; setExercisesStuff draws a random question from the
		// given subcategories, and exercHistId picks the history row whose counts are shown and
		// updated.
		QuestionFragment f = new QuestionFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("subCatIds", subCatIds);
		args.putInt("exercHistId", exercHistId);
		args.putBoolean("isInExercises", true);
		f.setArguments(args);

		return f;
	}

	public static QuestionFragment newExamsInstance(String questionId, String examId, boolean review_mode, ExamProgressFragment examGlobalFragment, int totalQuestions, int posInSlider) {

		QuestionFragment f = new QuestionFragment();
		Bundle args = new Bundle();
		args.putString("question", questionId);
		args.putString("exam_id", examId);
		args.putInt("totalQuestions", totalQuestions);
		args.putInt("positionInSlider", posInSlider);
		args.putBoolean("is_exam", true);
		args.putBoolean("is_review", review_mode);
		f.setArguments(args);
		// The progress fragment is set on the instance rather than in the arguments, so a fragment
		// the system re-creates from its arguments has it null.
		f.examGlobalFragment = examGlobalFragment;

		return f;
	}
	
	public static QuestionFragment newSelfEvaluationInstance(String questionId, String examId,int totalQuestions, int posInSlider) {

		// Self-evaluation leaves is_exam false, so answers are saved without posting
		// QuestionAnsweredEvent, and is_review stays false.
		QuestionFragment f = new QuestionFragment();
		Bundle args = new Bundle();
		args.putString("question", questionId);
		args.putBoolean("isSelfEvaluation", true);
		args.putString("exam_id", examId);
		args.putInt("totalQuestions", totalQuestions);
		args.putInt("positionInSlider", posInSlider);
		f.setArguments(args);

		return f;
	}
	//
	//fragment creation
	//


	//
	// Inflater methods
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		log.i("onCreate()");
		
		// get the passed parameters
		Bundle args = getArguments();

		// Missing keys fall back to defaults: subCatIds and questionId are null outside their
		// modes, and exercHistId is -1 unless this is an exercise instance.
		subCatIds = args.getStringArrayList("subCatIds");
		log.i("onCreate() - subCatIds: " + subCatIds);
		questionId = args.getString("question");
		log.i("onCreate() - questionId: " + questionId);
		isInSelfEval = args.getBoolean("isSelfEvaluation", false);
		log.i("onCreate() - isInSelfEval: " + isInSelfEval);
		isInExercises = args.getBoolean("isInExercises", false);
		log.i("onCreate() - isInExercises: " + isInExercises);
		is_exam = args.getBoolean("is_exam", false);
		log.i("onCreate() - is_exam: " + is_exam);
		is_review = args.getBoolean("is_review", false);
		log.i("onCreate() - is_review: " + is_review);
		examId = args.getString("exam_id");
		log.i("onCreate() - examId: " + examId);
		totalQuestions = args.getInt("totalQuestions", 0);
		log.i("onCreate() - totalQuestions: " + totalQuestions);
		posInSlider = args.getInt("positionInSlider", 0);
		log.i("onCreate() - posInSlider: " + posInSlider);
		log.i("onCreate() - is_review: " + is_review);
		log.i("onCreate() - examGlobalFragment: " + examGlobalFragment);
		exercHistId = args.getInt("exercHistId", -1);
		log.i("onCreate() - exercHistId: " + exercHistId);
		
		questionTypes.put("em", "mc");
		questionTypes.put("as", "ma");
		questionTypes.put("vf", "tf");
		questionTypes.put("rd", "da");
		questionTypes.put("es", "es");
		questionTypes.put("or", "or");
		questionTypes.put("ab", "oa");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate( R.layout.fragment_question, container, false);

		mInflater = inflater;
		// Views must be injected before initializeStuff and setStuff, because both touch the
		// injected fields.
		ButterKnife.inject(this, rootView);

		initializeStuff(inflater, container, rootView);
		setStuff();

		return rootView;
	}

	private void initializeStuff(LayoutInflater inflater, ViewGroup container, View rootView) {

		// The exercise history helper gets the application context, while the other helpers get
		// the activity.
		Context appCtx = getActivity().getApplicationContext();
		vInit = new ViewInitializer(rootView);
		// A view created again for this fragment replaces the helpers the earlier view opened.
		if (packHelper != null)
			closeHelpers();
		packHelper = new PackSQLiteHelper(getActivity());
		questionHelper = new QuestionSH(getActivity());
		catHelper = new CategorySQLiteHelper(getActivity());
		subCatHelper = new SubCategorySH(getActivity());
		questionAnswerHelper = new QuestionAnswerSH(getActivity());
		examAnswerHelper = new ExamAnswerSH(getActivity());
		exercHHelper = new ExerciseHistorySH(appCtx);
		openHelpers();

		// This registration is paired with unregister in onDestroy, not in onDestroyView, so a view
		// created again finds the fragment still registered.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}


	private void setStuff() {
		
		isPhone = !UtilScreenSizes.isTablet(getAppCtx());
		
		// get user info
		cup = Utils.getCurrentUserPack(getActivity().getApplicationContext());
		// cup must be loaded before setSpecificStuff, because the exam answer lookup and the
		// random question query both use its user and pack ids.
		currentPack = packHelper.getPack(cup.packId);
		
		// Container in which the full-screen video client shows a video outside the WebView.
		customViewContainer = ((MainActivity)getActivity()).getFlFullScreenVideo();
		
		if (isPhone)
			tvCategory.setVisibility(View.GONE);
		
		// The mode setup loads the question, and showQuestion needs it, so the order of these two
		// calls matters.
		setSpecificStuff();
		showQuestion();
	}
	
	private void setSpecificStuff() {

		// Modes are checked in this order and are exclusive here; if no mode flag is set, question
		// stays null and showQuestion returns early.
		if (is_exam)
			setExamStuff();
		
		else if (isInSelfEval)
			setSelfEvalStuff();
		
		else if (isInExercises)
			setExercisesStuff();
		
	}
	
	private void setExamStuff() {	
		
		log.i("setExamStuff()");
		
		// Exam and self-evaluation show the question whose id was passed in, not a random one.
		question  = questionHelper.getQuestion(questionId);
		
		// hide action bar padding and verify/continue btn. 
		view_action_bar_padding.setVisibility(View.GONE);
		// Hiding the verify button means verifyAnswer, and with it the exercise counters, is never
		// reached in exam and self-evaluation modes.
		rl_verify_continue_btn.setVisibility(View.GONE);

		// rounded gray background for exam and question number
		Drawable grayBackground = getResources().getDrawable(R.drawable.test_progress_rounded_top_gray);
		llTopPart.setBackgroundDrawable(grayBackground);
		
		// A stored answer is restored into the page by getUserAnswerCall; when none exists, an
		// empty answer is built so that later saves have a row to insert.
		examAnswer = examAnswerHelper.getAnswer(examId, cup.userId, cup.packId, questionId);
		
		if (examAnswer == null)  {
			Log.e("debug","answer not found..");
			examAnswer = new ExamAnswer(cup.userId,examId,cup.packId,questionId,"",false, false, false);
		}
	}

	
	private void setSelfEvalStuff(){
	
		log.i("setSelfEvalStuff()");
		
		// Reuses all of the exam setup, then only swaps the header background.
		setExamStuff();
		
		// round blue background for exam and question number
		Drawable blueBackground = getResources().getDrawable(R.drawable.test_progress_rounded_top_blue);
		llTopPart.setBackgroundDrawable(blueBackground);
	}
	
	private void setExercisesStuff() {
		
		log.i("setExercisesStuff()");
		
		// get a random questionId from db
		question = questionHelper.getNextRandomQuestion(subCatIds, cup.userId,cup.packId, isPhone);
		
		if (question == null) {
			
			// show dialog
			String title = "Sem recursos";
			String msg = "Não há recursos offline para mostrar as questões " +
					"das categorias selecionadas, por favor liga-te à Internet.";
			Utils.showOkDialog(getActivity(), title, msg, "Fechar");
			getFragmentManager().popBackStack();
		}
		else {
			
			// Loaded only when a question exists; grading and the header counters read these
			// counts.
			exercHist = exercHHelper.get(exercHistId);
			
			if (isPhone) {
				// The layout params object is changed in place, so the wider button takes effect
				// at the next layout pass.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvVerifyContinueBtn.getLayoutParams();
				lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
		}
	}
	
	
	
	private void showQuestion() {
	
		// Reached after an empty exercise query or when no mode flag is set; nothing is drawn.
		if (question == null) {
			
			log.i("showQuestion() - question came null, will return");
			return;
		}
		
		// questionResources must be ready before setQuestionLayout, because the later progress
		// callback builds the resource snippet and resolution from it.
		subcat = subCatHelper.get(question.getSubCategoryId());
		questionResources = questionHelper.getResources(question.getId());
		
		if (isInExercises) {
			setRightGivenAnswers();
			setProjectAndCategory();
		}
		
		if (is_exam) 
			setProjectAndCategory();
		
		if (isInSelfEval)
			setTitle();
		
		if (is_exam || isInSelfEval)
			setPagesLabel();
		
		setQuestionLayout();
	}


	private void setTitle() {
		
		// titulo igual para todas as perguntas da autoavaliação
		tvProject.setText("Autoavaliação - questões de desenvolvimento");
		tvCategory.setVisibility(View.GONE);
	}
	
	private void setRightGivenAnswers() {
		
		// The second number is the ordinal of the current question: with 5 done answers it shows
		// 6.
		tvRightAns.setText(exercHist.getCorrectAnswers()+"");
		tvGivenAns.setText((exercHist.getDoneAnswers() + 1) + "");
	}

	private void setPagesLabel() {
		
		// A single-question set hides the counters; otherwise the same two views show position and
		// total, such as 3 and 10.
		if (totalQuestions == 1)
			llRightGivenAns.setVisibility(View.GONE);
		
		else {
			
			// set right colors
			int color = getResources().getColor(R.color.question_pages_label);
			tvRightAns.setTextColor(color);
			tvGivenAns.setTextColor(color);
			
			tvRightAns.setText(posInSlider+"");
			tvGivenAns.setText(totalQuestions+"");
		}
	}
	
	/**
	 * Only resources in the "associated" location count. The button is chosen at the first STREAM
	 * or PDF, or when a second AUDIO appears: two audios give true, while one audio with a text
	 * gives false, and the text and audio are then drawn inline by getEnunciado.
	 */
	private boolean mayShowResourcesBtn() {

		boolean mayShowBtn = false;
		int associatedAudios = 0;
		for (Resource res : questionResources) {
			String location = res.getLocation();
			if (location == null || !location.equals("associated")) 
				continue;
			
			String type = res.getType();
			if (type.equals("STREAM") ||  type.equals("PDF")){
				mayShowBtn = true;
				break;
			}
			else if (type.equals("AUDIO"))
				associatedAudios += 1;
			if (associatedAudios>1) {
				mayShowBtn = true;
				break;
			}
		}


		return mayShowBtn;
	}

	// Quando terminou a descarga veio recarregar a pergunta atual
	public void onEventMainThread(ResourcesDnlFinishedEvent event) {

		log.i("onEvent(ResourcesDnlFinishedEvent) - received ResourcesDnlFinishedEvent!!!!");
		
		// Events from downloads this fragment did not start are ignored; otherwise the loader is
		// hidden and the question is drawn again with the new files.
		if (!isDownloadingResources)
			log.i("onEventMainThread(ResourcesDnlFinishedEvent) - isDownloadingResources is false, so i want do anything");
		
		else {
			isDownloadingResources = false;
			rlLoader.setVisibility(View.GONE);
			UtilLoader.showLoader(getActivity().getApplicationContext(), false, ivLoader);
			showQuestion();
		}
	}

	public void onEventMainThread(ProgressUpdateEvent event){

		// The progress text is appended to a fixed message only while this fragment waits for
		// resources.
		if (isDownloadingResources) {
			String message  = "A descarregar os recursos da questão... ";
			message += event.getProgress();
			tvMessage.setText(message);
		}
	}

	public void onEventMainThread(ImageClickedEvent event) {

		// Images are not opened full screen during an exam; other modes open ImageActivity with
		// the clicked path.
		if (is_exam)
			log.i("onImageClickedEvent() - In an exam, I wont show the image.");

		else {
			log.i("onImageClickedEvent() - path: " + event.getPath());
			Intent i = ImageActivity.getIntent(getActivity(), event.getPath());
			startActivity(i);
		}
	}

	
	public void resourceBtnClicked(){
		
		log.i("resourceBtnClicked()");
		
		// Playback is paused through the bridge before the resource screen opens over this one.
		myJSInterface.pause();
		Intent intent = new Intent(getActivity(), ShowResourceActivity.class);
		Bundle b  = new Bundle();
		b.putString("id", question.getId());
		intent.putExtras(b);
		startActivity(intent);
	}

	private void setProjectAndCategory() {

		// subject name
		tvProject.setText(currentPack.getName());

		// set category name
		Category cat = subcat!=null? catHelper.getCategory(subcat.getCategoryId()) : null;
		String category;
		String cat_name = cat!=null? cat.getName():"";
		category = cat_name + " > " + (subcat!=null? subcat.getName() : "");
		tvCategory.setText(category);
	}



	private String getFileContentStringFromAssets(String path){

		String s;
		try {

			// The buffer is sized from available(), and a single read fills it; the bytes are
			// decoded with the platform default charset.
			InputStream is = getActivity().getAssets().open(path);

			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			s = new String(buffer);

		} catch (IOException e) {

			String msg = "getFileContentStringFromAssets() - ERROR, exception caught." +
					" path: " + path + " exception: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			// On failure null is returned, and setQuestionLayout's string concatenation then
			// appends the text "null" instead of the template.
			s = null;
		}

		return s;
	}


	private void setQuestionLayout() {

		log.i("setQuestionLayout() - questionId: " + questionId);
		String mimeType = "text/html";		

		// The page name comes from questionTypes; an unmapped type gives "www/question_null.html",
		// which the asset read then fails to open.
		String path = "www/question_" + questionTypes.get(question.getType()) +".html";
		myJSInterface = JSInterface.buildForQuestionFrag(this);
		// The bridge is registered under the name the injected script functions call, before the
		// page loads, so the page scripts can reach it.
		webView.addJavascriptInterface(myJSInterface, "JSInterface");

		String html;
		// The page is built in this order: bridge functions, MathJax setup, the question template,
		// then the CSS link for the device size.
		html = getInterfaceScript();
		html += getMathJaxScripts();
		html += getFileContentStringFromAssets(path);

		String extraCSS;
		if (isPhone)
			extraCSS = "style_phone.css";
		else
			extraCSS = "style_tablet_extra.css";
		html += "<link href='" + extraCSS + "' rel='stylesheet' type='text/css'>";
		
		// client to execute actions after page is finished loading
		FSVWebViewClient mWebViewClient = new FSVWebViewClient();
		webView.setWebViewClient(mWebViewClient);
		
		// for full screen videos
		ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
		FullScreenVideoWCC mWebChromeClient = 
				new FullScreenVideoWCC(getActivity(), webView, customViewContainer, actionBar) {
			
			@Override
		    public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				
				// setWebViewJsonEcode has its own guard, so extra progress events at 100 do not
				// build the question twice.
				if (newProgress == 100)
					setWebViewJsonEcode();
			}	
		};
		webView.setWebChromeClient(mWebChromeClient);
		// end of full screen videos
		
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setSaveFormData(true);	
		
		webView.loadDataWithBaseURL("file:///android_asset/www/", html, mimeType, "UTF-8", "");		



	}
	
	private String getMathJaxScripts() {
		
		String scripts = "";
		// Hides MathJax's own status box and configures SVG output with automatic line breaking
		// before loading MathJax from the assets.
		scripts += "<style>#MathJax_Message{display:none;}</style>";
		scripts += "<script type='text/x-mathjax-config'>" +
				"MathJax.Hub.Config({ " +
				"\timageFont:null,\t" +
				"SVG: {\t    linebreaks: { automatic: true }\t}, " +
				"\tconfig: ['TeX-AMS-MML_SVG.js']" +
				"}); " +
				"</script>";
		
		scripts += "<script type='text/javascript' src='file:///android_asset/MathJax/MathJax.js'></script>";
		return scripts;
	}
	

	/**
	 * Each page function forwards to the Java bridge of the same name; the audio buttons from
	 * getAudioHtml call play, pause and stop.
	 */
	public static String getInterfaceScript(){

		return "<script type=\"text/javascript\">" +
				"function play(audioURL) {" +
				"JSInterface.play(audioURL);" +
				"}" +
				"function pause() {" +
				"JSInterface.pause();" +
				"}" +
				"function stop() {" +
				"JSInterface.stop();" +
				"}" +
				"function downloadVideoAgain() {" +
				"JSInterface.downloadVideoAgain();" +
				"}" +
				"</script>";
	}
 
	/**
	 * Reads the exam's classification array and returns the entry at position posInSlider-1:
	 * position 3 reads index 2. A JSON error leaves the result empty.
	 */
	private String getCurrentExamQuestionClassification(){
		ExamSH examHelper = new ExamSH(getAppCtx());
		examHelper.open();
		Exam exam = examHelper.get(examId);
		examHelper.close();
		
		String str = "";
		try {
			JSONArray cjs = new JSONArray(exam.getClassificationsJson());
			str = cjs.getJSONObject(posInSlider-1).getString("classification");
		} catch (JSONException e) {}
		return str;
	}
	//
	// end of inflater Methods
	//


	//
	// methods to build html for question
	//




	private void setWebViewJsonEcode() {

		// check if webview has been erased from memory
		if (webView == null) {
			log.i("setWebViewJsonEcode() - webview has already been erased from memory,so I will return.");
			return;
		}
		// check if webview is already loaded
		if (webviewLoaded) {
			log.i("setWebViewJsonEcode() - webview already loaded. return.");
			return;
		}
		
		webviewLoaded = true; // set flag
		
		log.i("setWebViewJsonEcode() - questionId: " + questionId);
		// getResolution is called after this and also fills videoIds, which the later video
		// requests read.
		String res_call = getResCall();
		String ua_call = getUserAnswerCall();
		String questionText = JSONObject.quote(question.getQuestion());
		String answerText = question.getAnswerJson();
		String resolution = JSONObject.quote(getResolution());

		SubCategory scat = subCatHelper.get(question.getSubCategoryId());
		catHelper.getCategory(scat.getCategoryId());
		String debug_call = "";
		
		int devMode = 0;
		// Defines LoadQuestion to build the question from quoted text, the raw answer JSON and the
		// quoted resolution, then to draw it, add the resource snippet, restore any saved answer
		// and attach image click handlers.
		String js_to_exec = "javascript:var LoadQuestion = function(){"+
				"DEV_MODE="+ devMode +";" +
				"os='android';" +
				"question = new Question(" + questionText + "," + answerText + "," + resolution + ");" +
				"question.draw();" + res_call + ua_call +  debug_call+  "setImageClick();" + "};";
		webView.loadUrl(js_to_exec);
		
			// Runs LoadQuestion once the document is ready, waiting for jsPlumb first when it is
			// present.
			webView.loadUrl("javascript:$(document).ready(function(){" +
					"Debug('ready');" +
					"if(jsPlumb){" +
					"jsPlumb.ready(LoadQuestion);" +
					"}" +
					"else{" +
					"LoadQuestion();" +
					"}" +
					"});");
		
	}


	//
	// Kaltura
	//
	private void requestVideosDelayed(){
		// The Handler is tied to the looper of the thread that creates it, which here is the main
		// thread, and the request runs 500 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				requestVideos();
			}
		}, 500);
	}
	private void requestVideos() {

		// Starts a KalturaTask for the collected ids; its HTML comes back through
		// onKalturaFinished.
		if (videoIds != null && videoIds.length > 0)
			new KalturaTask(this).execute(videoIds);
	}

	
	private Context getAppCtx() {

		return getActivity().getApplicationContext();
	}
	
	
	private String getResolution() {

		String resolution = question.getResolution();
		// A stored literal "null" is treated like a missing resolution.
		if (resolution == null || resolution.equals("null"))
			resolution = "";

		ArrayList<String> videoList = new ArrayList<String>();

		for (int i = 0; i < questionResources.size(); i++) {

			// Only STREAM resources in the "resolution" location are collected as videos.
			if (questionResources.get(i).getType().equals("STREAM") &&
					questionResources.get(i).getLocation().equals("resolution"))
				videoList.add(questionResources.get(i).getVideo());
		}

		videoIds = new String[videoList.size()];
		videoIds = videoList.toArray(videoIds);

		if (videoIds.length > 0) {
			// A placeholder is appended whenever videos exist; in review mode the request is
			// scheduled here, and in exercise mode verifyAnswer schedules it after grading.
			resolution += "<div class=\"video-kaltura\">A carregar vídeos...</div>";
		}
		
		if (is_review) {
			requestVideosDelayed();
		}
		
		return resolution;

	}

	private String getUserAnswerCall() {

		String ua_call = "";

		// A saved answer is restored only in the exam-related modes and only when it is not empty;
		// it is inserted as raw JSON, not quoted.
		if ((is_exam || is_review || isInSelfEval) && !examAnswer.getAnswerJson().equals(""))
			ua_call = "question.setUserAnswer(" + examAnswer.getAnswerJson() + ");";

		// Review shows the resolution; for type "ab" the self-evaluation view is drawn first.
		if (is_review) {
			if (question.getType().equals("ab"))
				ua_call += "question.drawSelfEvaluation();";

			ua_call += "question.resolve();";
		}
		
		if (isInSelfEval) 
			ua_call += "question.drawSelfEvaluation();";


		return ua_call;
	}

	private String getResCall(){

		String res_title, res_full;
		boolean mayShowResourcesBtn = mayShowResourcesBtn();

		// With the button, the snippet is a fixed title and an empty body; otherwise title and
		// body come from the resources, and when both are empty no snippet is drawn.
		if (mayShowResourcesBtn) {
			res_title = "Ver recursos associados";
			res_full = "";
		}
		else {
			res_title = getTitle();
			res_full = getEnunciado();
			if (res_title.equals("") && res_full.equals(""))
				return "";
		}
		
		int mayShowResourcesBtnInt = 0;
		if (mayShowResourcesBtn)
			mayShowResourcesBtnInt = 1;
		
		// Quoting turns each string into a JavaScript string literal, so quotes and line breaks in
		// the HTML cannot break the call.
		res_title = JSONObject.quote(res_title);
		res_full = JSONObject.quote(res_full);

		return "question.drawResourceSnippet(" + mayShowResourcesBtnInt + ", " + res_title + ", " + res_full + ");";
	}
	
	private String getTitle() {
		
		String s;
		// The first matching resource decides: any TEXT gives the text prompt; an IMAGE with no
		// location gives an empty title at once; an associated IMAGE gives the image prompt; other
		// images are skipped.
		for (Resource res : questionResources) {
			String type = res.getType();
			if (type.equals("TEXT")) {
				s = "Lê o texto:";
				return s;
			}
			if (type.equals("IMAGE")) {
				String location = res.getLocation();
				if (location == null) {
					s = "";
					return s;
				}
				if (location.equals("associated")) {
					s = "Observa a imagem:";
					return s;
				}
			}
		}
		
		s = "";
		return s;
	}
	
	private String getEnunciado() {
		
		StringBuilder html = new StringBuilder();

		for (Resource res : questionResources) {		
			
			String location = res.getLocation();
			// Only associated resources are drawn into the body, and each piece is followed by two
			// line breaks.
			if (location == null || !location.equals("associated")) 
				continue;

			String type = res.getType();
			
			if (type.equals("TEXT")) {
				
				String html_res_txt = res.getContent();
				// Inline sizes, fonts and colour in the stored text are replaced with larger sizes
				// and the page's own font and colour.
				html_res_txt = html_res_txt.replace("11px", "17px");
				html_res_txt = html_res_txt.replace("13px", "20px");
				html_res_txt = html_res_txt.replace("Verdana, Arial", "'Helvetica Neue', Helvetica, Arial, sans-serif");
				html_res_txt = html_res_txt.replace("color: #3a4c68;", "color: #333;");
				
				html.append(html_res_txt);
				html.append("<br><br>");
			}
			
			if (type.equals("IMAGE")) {
				String imageHtml = getImageHtml(getAppCtx(), res.getId());
				html.append(imageHtml);
				html.append("<br><br>");
			}
			
			if (type.equals("AUDIO")) {
				String audioHtml = getAudioHtml(getAppCtx(), res.getId(), isPhone);
				html.append(audioHtml);
				html.append("<br><br>");
			}
		}

		return html.toString();
	}

	
	@SuppressWarnings("unused")
	private String getEnunciadoOld() {

		StringBuilder html = new StringBuilder();

		for (Resource resource : questionResources) {

			String resHtml = getResourceHtml(resource);
			html.append(resHtml);
			if (!resHtml.equals(""))
				html.append("<br><br>");
		}

		return html.toString();
	}

	
	/**
	 * TEXT returns its raw content, an associated IMAGE returns an img tag, AUDIO returns the
	 * player buttons, and anything else returns an empty string.
	 */
	private String getResourceHtml(Resource res) {
	
		Context appContext = getActivity().getApplicationContext();	
		String type = res.getType();
		log.i("getResourceHtml() - type: " + type);
		
		String content;
		if (type.equals("TEXT"))
			content = res.getContent();
			
		else if (type.equals("IMAGE")) {
			
			String location = res.getLocation();
			if (location == null )
				return "";
			
			if (location.equals("associated")) 
				return getImageHtml(appContext, res.getId());	
			
			content = "";
		}
		
		else if (type.equals("AUDIO")) 
			content = getAudioHtml(appContext, res.getId(), isPhone);
			
		else 
			content = "";
		
		return content;
	}

	public static String getImageHtml(Context appContext, String resId) {

		// Images load straight from the app's resource folder, named by resource id.
		String path = Utils.getResourcesFolder(appContext) + "/" + resId;
		return "<img src='" + path + "'>";
	}

	public static String getAudioHtml(Context appContext, String resId, boolean isPhone) {

		String audioURL = Utils.getResourcesFolder(appContext) + "/" + resId;
		String iconsFolder = "file:///android_asset/other";
		// Buttons are 50 wide on tablets and 30 on phones; play passes the file path to the page's
		// play function.
		int btnWidth = 50;
		if (isPhone)
			btnWidth = 30;

		String w = "";
		w += "<div style='display:inline-block; float:right; margin-bottom:10px;'>" +
				"<button><img src='" + iconsFolder + "/play.png' width='" + btnWidth + "' onclick='play(\"" + audioURL + "\")'></button>" +
				"<button><img src='" + iconsFolder + "/pause.png' width='" + btnWidth + "' onclick='pause()'></button>" +
				"<button><img src='" + iconsFolder + "/stop.png' width='" + btnWidth + "' onclick='stop()'></button>" +
				"</div>";
		return w;
	}
	
	//
	// buttons clicks
	//
	@OnClick(R.id.rl_verify_continue_btn)
	public void verifyContinueBtnClicked(View view) {

		Log.i(TAG, "verifyContinueBtnClicked:");

		// The first click grades the answer; a JSONException there is logged, and
		// isAnsweredVerified stays false, so the next click grades again.
		if (!isAnsweredVerified)
			try {
				verifyAnswer();
				
			} catch (JSONException e) {
				
				String msg =  "verifyContinueBtnClicked() - ERROR, An exception occured: " + e.toString();
				Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			}

		else
			goToTheNextQuestion();
	}

	private void verifyAnswer() throws JSONException {

		Log.i(TAG,"verifyAnswer()");

		// The page shows the solution and the video request is scheduled before grading, so the
		// user sees them whatever the result.
		webView.loadUrl("javascript:question.resolve();");
		requestVideosDelayed();

		Log.e("debug", lastUserAnswer);
		Log.e("debug", question.getAnswerJson()!= null? question.getAnswerJson() : "null - auto-avaliacao!");
		if (lastUserAnswer.equals(""))
			lastUserAnswer = "[]";
		// Type "ab" is graded with an empty array and no branch sets is_correct to false for it,
		// so it always counts as correct.
		JSONArray userAnswerJson = question.getType().equals("ab") ? new JSONArray() : new JSONArray(lastUserAnswer);
		boolean is_correct = true;
		// Correct when the first user value is the index of the entry marked "verdadeiro": for a
		// key with that value at index 1, the answer ["1"] passes.
		if (question.getType().equals("em")) {
			JSONArray correctAnswerJson = new JSONArray(question.getAnswerJson());
			String correctAnswerIndex = "";
			for(int i=0; i<correctAnswerJson.length(); ++i){
			   JSONObject rec = correctAnswerJson.getJSONObject(i);
			   if (rec.get("value").equals("verdadeiro")){
				   correctAnswerIndex = i+"";
				   break;
			   }
			}
			if (userAnswerJson.length()<=0 || !correctAnswerIndex.equals(userAnswerJson.getString(0)))
				is_correct = false;
			
		} else if (question.getType().equals("as")) {
			// The key is the first value of each "left" entry, compared position by position with
			// the user array; getString throws a JSONException for an index past the user's array.
			JSONObject correctAnswerJson = new JSONObject(question.getAnswerJson());
			ArrayList<String> correctAnswer = new ArrayList<String>();
			JSONArray correctAnswerJsonLeft = correctAnswerJson.getJSONArray("left");
			for(int i=0; i<correctAnswerJsonLeft.length(); ++i){
			   JSONObject lhs = correctAnswerJsonLeft.getJSONObject(i);
			   String val = lhs.getJSONArray("value").getString(0);
			   correctAnswer.add(val);
			}
			if (userAnswerJson.length()==0)
				is_correct = false;
			else for (int i=0; i<correctAnswer.size(); ++i) {
				if (!userAnswerJson.getString(i).equals(correctAnswer.get(i))){
					Log.e("debug", userAnswerJson.getString(i)+" vs "+correctAnswer.get(i));
					is_correct = false;
					break;
				}
			}
		} else if (question.getType().equals("vf")) {
			// Key values "verdadeiro" and "falso" become "true" and "false" before the positional
			// compare; other values are compared unchanged.
			JSONArray correctAnswerJson = new JSONArray(question.getAnswerJson());
			ArrayList<String> correctAnswer = new ArrayList<String>();
			for(int i=0; i<correctAnswerJson.length(); ++i){
			   JSONObject rec = correctAnswerJson.getJSONObject(i);
			   String val = rec.getString("value");
			   if (val.equals("verdadeiro"))
				   val = "true";
			   if (val.equals("falso"))
				   val = "false";
			   correctAnswer.add(val);
			}
			if (userAnswerJson.length()==0)
				is_correct = false;
			else
				for (int i=0; i<correctAnswer.size(); ++i) {
					if (!userAnswerJson.getString(i).equals(correctAnswer.get(i))){
						Log.e("debug", userAnswerJson.getString(i)+" vs "+correctAnswer.get(i));
						is_correct = false;
						break;
					}
				}
		} else if (question.getType().equals("rd")) {
			// Each position accepts any value in its list, so a key entry with values ["a","b"]
			// accepts either at that index.
			JSONArray correctAnswerJson = new JSONArray(question.getAnswerJson());
			ArrayList<ArrayList<String>> correctAnswer = new ArrayList<ArrayList<String>>();
			for(int i=0; i<correctAnswerJson.length(); ++i){
			   JSONObject rec = correctAnswerJson.getJSONObject(i);
			   JSONArray val = rec.getJSONArray("value");
			   ArrayList<String> in = new ArrayList<String>();
			   for (int j=0; j<val.length(); ++j) {
				   String in_val = val.getString(j);
				   in.add(in_val);
			   }
			   correctAnswer.add(in);
			}
			if (userAnswerJson.length()==0)
				is_correct = false;
			else
				for (int i=0; i<correctAnswer.size(); ++i) {
					if (!correctAnswer.get(i).contains(userAnswerJson.getString(i))){
						is_correct = false;
						break;
					}
				}
		} else if (question.getType().equals("es")) {
			JSONArray correctAnswerJson = new JSONArray(question.getAnswerJson());
			ArrayList<String> correctAnswer = new ArrayList<String>();
			for(int i=0; i<correctAnswerJson.length(); ++i){
			   JSONObject rec = correctAnswerJson.getJSONObject(i);
			   String val = rec.getJSONArray("value").getString(0);
			   correctAnswer.add(val);
			}
			// This type alone also requires the user array to have exactly the key's length.
			if (userAnswerJson.length()!=correctAnswer.size() || userAnswerJson.length() == 0)
				is_correct = false;
			else
				for (int i=0; i<correctAnswer.size(); ++i) {
					if (!userAnswerJson.getString(i).equals(correctAnswer.get(i))){
						Log.e("debug", userAnswerJson.getString(i)+" vs "+correctAnswer.get(i));
						is_correct = false;
						break;
					}
				}
		} else if (question.getType().equals("or")) {
			JSONArray correctAnswerJson = new JSONArray(question.getAnswerJson());
			ArrayList<String> correctAnswer = new ArrayList<String>();
			for(int i=0; i<correctAnswerJson.length(); ++i){
			   JSONObject rec = correctAnswerJson.getJSONObject(i);
			   String val = rec.getString("value");
			   correctAnswer.add(val);
			}
			if (userAnswerJson.length()==0)
				is_correct = false;
			else
				for (int i=0; i<correctAnswer.size(); ++i) {
					if (!userAnswerJson.getString(i).equals(correctAnswer.get(i))){
						Log.e("debug", userAnswerJson.getString(i)+" vs "+correctAnswer.get(i));
						is_correct = false;
						break;
					}
				}
		} else if (question.getType().equals("ab")) {
		}
		
		// update question stats
		if (is_correct) {
			userAnsweredCorrectly();	
		}
			
		else {
			userAnsweredIncorrectly();
		}
		

		// The label joins the subcategory name, or an empty string, with the question id, and the
		// value is 1 for correct and 0 for wrong.
		String label = (subcat!=null? subcat.getName() : "") + " - " + question.getId();
		int analyticsValue = is_correct ? 1 : 0;
		UtilAnalytics.sendEvent(getActivity(), currentPack.getName(), "end_question", label, analyticsValue);
		PEApp.trackAction(getActivity().getApplicationContext(), currentPack.getName(), "end_question", label, analyticsValue+"");
		
		// check if we should download more questions
		new Thread() {

			@Override
			public void run() {
				checkIfMoreQuestionsAreNeeded(getAppCtx());
			}
		}.start();	
		
		// Set after the stats are saved, so a grading error leaves the button in the verify state.
		isAnsweredVerified = true;
		toggleBtnText();
	}

	
	private void userAnsweredCorrectly() {

		// increment question stats
		questionAnswerHelper.incrementCorrectAndTotalCounts(question.getId(), 
				cup.userId, cup.packId, question.getSubCategoryId());
		
		// update values of exercHis class
		int newCorrectCount = exercHist.getCorrectAnswers() + 1;
		int newTotalCount = exercHist.getDoneAnswers() + 1;
		// increment exercise stats
		exercHHelper.updateCorrectAndTotalCounts(exercHistId, newCorrectCount, newTotalCount);
	}


	private void userAnsweredIncorrectly() {
		
		// increment question stats
		questionAnswerHelper.incrementTotalCount(question.getId(), 
				cup.userId, cup.packId, question.getSubCategoryId());
		
		// update values of exercHis class
		int newCorrectCount = exercHist.getCorrectAnswers();
		int newTotalCount = exercHist.getDoneAnswers() + 1;
		exercHHelper.updateCorrectAndTotalCounts(exercHistId, newCorrectCount, newTotalCount);
	}

	private void checkIfMoreQuestionsAreNeeded(final Context appContext) {

		// check if connected
		if (!UtilNetwork.isConnected(appContext))
			return;

		// check if more questions are needed/available
		if (isDownloadingQuestions) {
			
			log.i("checkIfMoreQuestionsAreNeeded() - We are already downloading questions so I wont start a new download.");	
		}
		
		else {

			// Checked only when online and no other download is marked running; the helper decides
			// for this pack, user and subcategory.
			boolean mayDownload = packHelper.mayDownloadMoreQuestions(
					cup.packId, cup.userId, question.getSubCategoryId());
			
			if (!mayDownload)
				return;

			// download more questions
			isDownloadingQuestions = true;

			String token = Utils.getToken(appContext);
			// Requests the page after the pack's current question page.
			int pageToDownload = currentPack.getQuestionsCurrentPage() + 1;

			RequestTaskJackson.RequestableForString req = new RequestTaskJackson.RequestableForString() {

				@Override
				public void onDownloadStart(int requestCode) {

				}

				@Override
				public void onProgressUpdate(int requestCode, String progress) {
				}

				@Override
				public void onDownloadedData(int requestCode, JacksonResult jResult) {

					// When the questions arrive, a ThreadDownload is started on a new thread
					// unless the main download thread is already running.
					if (!ThreadDownload.isMainDownloadThreadRunning) {
						
						Thread thread = new Thread() {

							@Override
							public void run() {

								ThreadDownload td = new ThreadDownload(appContext);
								td.start();
							}
						};
						thread.start();
					}
				}


				@Override
				public void onDownloadError(int requestCode, Throwable exThrowable) {

				}
			};

			RequestTaskJackson _task = Requests.getRandomQuestions(appContext, req,
					token, cup.packId, pageToDownload);
			_task.execute();	
		}
	}

	private void toggleBtnText() {
		
		// change button text
		tvVerifyContinueBtn.setText("Continuar");
	}

	
	
	
	private void goToTheNextQuestion(){
		// The next question is a new fragment with the same subcategories and history id; it draws
		// another random question and reloads the counters.
		getFragmentManager().popBackStack();
		UtilNavigation.startQuestionFragForExercises(getActivity(), subCatIds, exercHistId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.i(TAG, "onDestroyView()");


		// Injected views become null here, which is why the WebView is null-checked in later
		// callbacks.
		ButterKnife.reset(this);
	}

	@Override
	public void onResumeFragment() {

		Log.i(TAG, "onResumeFragment()");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The helpers opened by the last onCreateView are closed only here, when the fragment is
		// destroyed.
		closeHelpers();
		// Paired with the registration in initializeStuff, so events reach the fragment while its
		// view is being re-created.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * All seven helpers are opened and closed together; initializeStuff closes the earlier set
	 * before opening new ones.
	 */
	private void openHelpers() {

		packHelper.open();
		questionHelper.open();
		catHelper.open();
		subCatHelper.open();
		questionAnswerHelper.open();
		examAnswerHelper.open();
		exercHHelper.open();
	}

	private void closeHelpers() {

		packHelper.close();
		questionHelper.close();
		catHelper.close();
		subCatHelper.close();
		questionAnswerHelper.close();
		examAnswerHelper.close();
		exercHHelper.close();
	}




	public void reCollapseResource() {
		
		// Collapses the resource snippet in the page; does nothing once the view is gone.
		if (webView != null) 
			webView.loadUrl("javascript:question.collapse();");
		
	}
	
		
	////////////////Kaltura interface/////////////////
  // just to load the html. 
    
	@Override
	public void onKalturaFinished(final String html){

		log.i("onKalturaFinished() - html: " + html);
		// Empty HTML means nothing to show and leaves the placeholder in the page.
		if (!html.equals("")) {
			
			// Quoted into a JavaScript string literal before being passed to the page's
			// appendKalturaVideos.
			String s = JSONObject.quote(html);
			if (webView != null) {
				webView.loadUrl("javascript:appendKalturaVideos(" + s + ");" );

				//hack to force the WebView to redraw

				int temp_ScrollY = webView.getScrollY();
				webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
				webView.scrollTo(webView.getScrollX(), temp_ScrollY);
			}
			else
				log.e("onKalturaFinished() - webView is null");
		}
	}

	///////////////Cicle life methods///////////////
	@Override
	public void onStop() {
		super.onStop();
		// The bridge exists only after setQuestionLayout, so it is null when no question was
		// drawn.
		if (myJSInterface != null)
			myJSInterface.stop();

	}

	@Override
	public void onResume() {

		super.onResume();

		log.i("onResume()");

		// Resumes and pauses the WebView's own timers and media along with the fragment.
		if (webView != null)
			webView.onResume();
	}


	@Override
	public void onPause() {

		super.onPause();

		log.i("onPause()");

		if (webView != null) 
			webView.onPause();
	}


	/**
	 * Chamado pelo js para voltar a pedir os videos
	 */
	public void downloadVideoAgain() {

		log.i("downloadVideoAgain()");

		// Online it requests the stored videoIds again; offline it only shows a short message.
		boolean isOnline = UtilNetwork.isConnected(getAppCtx());

		if (isOnline)
			requestVideos();
		else{
			String msg = "Para conseguires ver os videos liga-te à" + "  Internet.";
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onOpenResolution() {
		
		log.i("onOpenResolution()");
		
		// Sends the same label format as verifyAnswer under the "open_resolution" action, to both
		// analytics services.
		String label = (subcat!=null? subcat.getName() : "") + " - " + question.getId();
		UtilAnalytics.sendEvent(getActivity(), currentPack.getName(), "open_resolution", label);
		PEApp.trackAction(getActivity().getApplicationContext(), currentPack.getName(), "open_resolution", label);
	}
}
