/*
 * Mutable holder for one exercise session of a user in a pack, with counters for correct and done
 * answers and a flag for whether the session ended. Every value is simply stored and returned;
 * this class computes nothing.
 */
package pt.pelbelix.exames.models;

/**
 * One exercise session of a user. result and formattedDate are derived, not stored.
 */
public class ExerciseHistory {

	private int id;
	private String userId;
	private String packId;
	/**
	 * The counters are independent fields, and nothing here keeps correctAnswers at or below
	 * doneAnswers.
	 */
	private int correctAnswers;
	private int doneAnswers;
	private String createdOn;
	/**
	 * False until setEnded(true) is called.
	 */
	private boolean ended;
	/**
	 * Holds whatever value the caller sets; the counters above are not read to produce it.
	 */
	private float result;
	private String formattedDate;

	public ExerciseHistory() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getCorrectAnswers() {
		return correctAnswers;
	}

	public void setCorrectAnswers(int correctAnswers) {
		this.correctAnswers = correctAnswers;
	}

	public int getDoneAnswers() {
		return doneAnswers;
	}

	public void setDoneAnswers(int doneAnswers) {
		this.doneAnswers = doneAnswers;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public boolean isEnded() {
		return ended;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	public float getResult() {
		return result;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}
}
