/*
 * String constants naming analytics screens, one category and actions, grouped by prefix so
 * callers pass a fixed name instead of typing literals. Screen values are PascalCase and action
 * values are lowercase with underscores. Changing a value alters the text every user of the
 * constant passes on, while renaming a constant changes nothing at run time. The inline group
 * comments (Auth, Dashboard, Exercises, Session, Exams, Result) only group the action constants by
 * area.
 */
package pt.pelbelix.exames.analytics;

/**
 * GAN (Analytics Names)
 * 
 *         Names for (SCR, CAT, ACT)
 * 
 *         "Scr" stands for Screen (SCR_) "Cat" stands for Category (CAT_) "Act"
 *         stands for Action (ACT_)
 */
public class GAN {

	/********************************************
	 * ----------------- SCREENS ----------------
	 ********************************************/
	public static final String SCR_LOGIN = "Login";
	public static final String SCR_REC_PASS = "RecoverPassword";
	public static final String SCR_CH_PACK = "ChoosePack";

	/**
	 * Dashboard stands in a group of its own, between the entry screens and the exercise screens.
	 */
	public static final String SCR_DASH = "Dashboard";

	public static final String SCR_EXE_BUILD = "ExerciseBuild";
	public static final String SCR_EXE_PROG = "ExerciseProgress";

	/**
	 * Exercise history is its own screen, apart from building and running an exercise.
	 */
	public static final String SCR_EXE_HIST = "ExerciseHistory";

	public static final String SCR_SUM_LIST = "SummaryList";
	public static final String SCR_SUM_DET = "SummaryDetail";

	public static final String SCR_EXAM_LIST = "ExamList";
	public static final String SCR_EXAM_SELF = "ExamSelfEvaluation";
	public static final String SCR_EXAM_PROG = "ExamProgress";
	public static final String SCR_EXAM_COR = "ExamCorrection";
	public static final String SCR_EXAM_RES = "ExamResult";
	public static final String SCR_EXAM_HIST = "ExamHistory";

	/********************************************
	 * -------------- CATEGORIES ----------------
	 ********************************************/
	public static final String CAT_AUTH = "Auth";

	/********************************************
	 * ---------------- ACTIONS -----------------
	 ********************************************/
	// Auth
	public static final String ACT_LOGIN = "login";
	public static final String ACT_REC_PASS = "recover_pass";

	// Dashboard
	public static final String ACT_CHANGE_PACK = "change_pack";
	/**
	 * change_pack and choose_pack are distinct values, so code that reports one cannot be matched
	 * against the other.
	 */
	public static final String ACT_CHOOSE_PACK = "choose_pack";
	public static final String ACT_OPEN_SUMM = "open_summary";
	public static final String ACT_LOGOUT = "logout";
	
	// Exercises 
	public static final String ACT_SUMM_FROM_EXAM = "summaries_from_exam";
	/**
	 * Exercise actions include opening summaries from an exam and marking questions or
	 * subcategories, not only picking a category.
	 */
	public static final String ACT_SEL_CAT = "select_cat";
	public static final String ACT_OPEN_RESOL = "open_resolution";
	public static final String ACT_MARK_QUEST = "mark_question_as_doubt";
	public static final String ACT_MARK_SUBCAT = "mark_subcat_as_review";
	
	// Session
	public static final String ACT_END_QUEST = "end_question";
	public static final String ACT_END_SESS = "end_session";
	
	// Exams 
	public static final String ACT_SELF_EVAL = "self_eval";
	public static final String ACT_OPEN_EXAM_CORR = "open_exam_correction";
	
	// Result 
	public static final String ACT_FIN_EXAM = "finish_exam";
	

}
