/*
 * Mutable holder for one user's answer counters on one question of a pack. The subcategory id is
 * stored alongside.
 */
package pt.pelbelix.exames.models;

/**
 * Per-question answer counters of a user in a pack.
 */
public class QuestionAnswer {

	private String userId;
	private String packId;
	private String questionId;
	private String subcatId;
	/**
	 * Both counters start at 0. The setters replace the values rather than increment them, so
	 * callers must supply the new totals.
	 */
	private int correctAnswers;
	private int questionsAnswered;

	public QuestionAnswer() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getSubcatId() {
		return subcatId;
	}

	public void setSubcatId(String subcatId) {
		this.subcatId = subcatId;
	}

	public int getCorrectAnswers() {
		return correctAnswers;
	}

	public void setCorrectAnswers(int correctAnswers) {
		this.correctAnswers = correctAnswers;
	}

	public int getQuestionsAnswered() {
		return questionsAnswered;
	}

	public void setQuestionsAnswered(int questionsAnswered) {
		this.questionsAnswered = questionsAnswered;
	}
}
