/*
 * Key strings kept in one place so that the code storing a value and the code reading it back
 * agree on the exact name.
 */
package pt.pelbelix.exames.config;

public class Extras {
	public static final String IS_IN_TABS = "isInTabs";
	public static final String IS_IN_EXERC = "isInExercises";
	public static final String POS_IN_SLIDER = "positionInSlider";
	public static final String IS_USER_ANS = "isUserAnswering";
	public static final String ELAPSED_TIME = "elapsedTime";
	public static final String TOTAL_QUESTIONS = "totalQuestions";
	public static final String EXERC_HIST_ID = "exercHistId";
	public static final String IS_SELF_EVAL = "isSelfEvaluation";
	public static final String IS_TO_CLOSE = "isToClose";
	public static final String HISTORY_TYPE = "historyType";
	public static final String TOTAL_TIME = "totalTime";
	/**
	 * Keys mix camelCase and snake_case; the text must match exactly on both sides, so leave each
	 * value as it is.
	 */
	public static final String EXAM_ID = "exam_id";
	public static final String IS_REVIEW = "is_review";
	public static final String LOGOUT_MSG = "logoutMsg";
	public static final String IS_EXAM = "is_exam";
	public static final String CHECK_UPDATES_ONLINE = "checkUpdatesOnline";
	public static final String SHOW_LOGOUT_DIALOG = "showLogoutDialog";
	public static final String SCAT_IDS_TO_REVIEW = "scatIdsToReview";
	public static final String SUMMARY_ID = "summaryId";
	public static final String HAS_TIME_EXCEEDED = "hasTimeExceeded";
	public static final String SUMM_VIDS_FRAG = "summVidsFrag";
	/**
	 * REVIEW_MODE and IS_REVIEW are separate keys with different values and are not
	 * interchangeable.
	 */
	public static final String REVIEW_MODE = "review_mode";
	

}
