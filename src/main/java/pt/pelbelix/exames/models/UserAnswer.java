/*
 * Links one user's chosen answer to a question, keyed by user, exam, pack and question id strings.
 * The answer itself is kept as a JSON string, with three flags for correct, answered and marked as
 * doubt. Every field starts at its Java default: null strings and false flags. Logging goes
 * through Show with the class's simple name as its tag, not through CrashLog as in the other
 * models here.
 */
package pt.pelbelix.exames.models;

import pt.taltero.lib.util.Show;

/*
 * This is the location where the user choosen answer connects
 * to the corresponding question-answers for which he has answered
 */
public class UserAnswer {

	// ======== Constants ========
	private static final String TAG = UserAnswer.class.getSimpleName();	
	
	// ======== Member Variables ========
	private String userId;
	private String examId;
	private String packId;
	private String questionId;
	/**
	 * answerJson is stored and returned exactly as given. Nothing in this class parses or checks
	 * it.
	 */
	private String answerJson;
	/**
	 * Each flag has its own setter, and no method here derives one flag from another. Callers set
	 * isCorrect, isAnswered and isMarkedAsDoubt separately.
	 */
	private boolean isCorrect;	
	private boolean isAnswered;
	private boolean isMarkedAsDoubt;
	
	// ======== Constructor ========
	public UserAnswer() {
		super();
	}
	
	// ======== Member Methods ========
	public void show() {
		this.log("show() - userId: " + this.userId);
		this.log("show() - examId: " + this.examId);
		this.log("show() - packId: " + this.packId);
		this.log("show() - questionId: " + this.questionId);
		// The whole answer JSON is logged as part of a single message.
		this.log("show() - answerJson: " + this.answerJson);
		this.log("show() - isCorrect: " + this.isCorrect);
		this.log("show() - isAnswered: " + this.isAnswered);
		this.log("show() - isMarkedAsDoubt: " + this.isMarkedAsDoubt);
	}
		
	// ======== Member Setters / Getters ========
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getExamId() {
		return examId;
	}

	public void setExamId(String examId) {
		this.examId = examId;
	}

	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getAnswerJson() {
		return answerJson;
	}

	public void setAnswerJson(String answerJson) {
		this.answerJson = answerJson;
	}

	public boolean isCorrect() {
		return isCorrect;
	}

	public void setCorrect(boolean isCorrect) {
		this.isCorrect = isCorrect;
	}

	public boolean isAnswered() {
		return isAnswered;
	}

	public void setAnswered(boolean isAnswered) {
		this.isAnswered = isAnswered;
	}

	public boolean isMarkedAsDoubt() {
		return isMarkedAsDoubt;
	}

	public void setMarkedAsDoubt(boolean isMarkedAsDoubt) {
		this.isMarkedAsDoubt = isMarkedAsDoubt;
	}

    /**
     * Sends each show() line as an info message, tagged with TAG.
     */
    private void log(String msg) {
    	Show.i(TAG, msg);
    }  
    
    private void loge(String msg) {
    	Show.e(TAG, msg);
    }

}
