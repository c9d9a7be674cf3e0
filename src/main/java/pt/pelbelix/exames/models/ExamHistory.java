/*
 * Mutable holder for one finished exam session, linking the exam, pack and user to a creation time
 * and a score. Both int fields stay 0 until they are set.
 */
package pt.pelbelix.exames.models;

/**
 * One finished exam session of a user.
 */
public class ExamHistory {

	private int id;
	private String examId;
	private String packId;
	private String userId;
	private String createdOn;
	/**
	 * Stored as given; this class neither computes nor checks it.
	 */
	private int score;

	public ExamHistory() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
