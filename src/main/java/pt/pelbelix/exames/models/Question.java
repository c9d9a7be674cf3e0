/*
 * Mutable holder for one question's data, filled through setters and read back through getters.
 * Text fields are stored exactly as given, and the ints stay 0 until set.
 */
package pt.pelbelix.exames.models;

/**
 * A question. type is one of em/as/vf/rd/es/or/ab and starts empty; answerJson is JSON text.
 */
public class Question {

	private String id;
	private String subCategoryId;
	private String question;
	private String excerpt;
	/**
	 * Stays 0 when never set; this class does not sort or validate it.
	 */
	private int position;
	/**
	 * Because the type starts as "", getType returns a non-null value until setType is given null.
	 */
	private String type = "";
	private String text;
	private String createdDate;
	private String lastUpdate;
	/**
	 * Stored as given and not derived from the answer JSON.
	 */
	private int score;
	/**
	 * Kept as plain text and not parsed here.
	 */
	private String resolution;
	private String answerJson;
	/**
	 * False by default, and this class never changes it outside the setter.
	 */
	private boolean appearsInQuestions;

	public Question() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubCategoryId() {
		return subCategoryId;
	}

	public void setSubCategoryId(String subCategoryId) {
		this.subCategoryId = subCategoryId;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getAnswerJson() {
		return answerJson;
	}

	public void setAnswerJson(String answerJson) {
		this.answerJson = answerJson;
	}

	public void setAppearsInQuestions(boolean appearsInQuestions) {
		this.appearsInQuestions = appearsInQuestions;
	}

	/**
	 * Named without an "is" or "get" prefix, so property-based tooling may not pair it with its
	 * setter.
	 */
	public boolean appearsInQuestions() {
		return appearsInQuestions;
	}
}
