/*
 * Mutable holder for one exam's fields, filled through setters. show() writes every field to the
 * log, one line per field, for debugging.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/**
 * An exam of a pack. The id starts empty: the parser skips exams whose JSON has no "id".
 */
public class Exam {

	/**
	 * Each instance builds its own logger, which is used only by show().
	 */
	private CrashLog log = CrashLog.build(Exam.class.getSimpleName());

	/**
	 * Because the id starts as "", getId returns a non-null value unless setId is given null.
	 */
	private String id = "";
	private String projectId;
	private String title;
	private String type;
	/**
	 * Kept as raw JSON text; this class never parses it.
	 */
	private String classificationsJson;
	/**
	 * Stays 0 when never set; this class attaches no unit to it.
	 */
	private int timeLimit;
	/**
	 * Both dates are stored as strings exactly as given, without parsing or validation.
	 */
	private String createdDate;
	private String lastUpdate;

	public Exam() {
	}

	public void show() {
		log.i("show() - id: " + id);
		log.i("show() - projectId: " + projectId);
		log.i("show() - title: " + title);
		log.i("show() - type: " + type);
		log.i("show() - classificationsJson: " + classificationsJson);
		log.i("show() - timeLimit: " + timeLimit);
		log.i("show() - createdDate: " + createdDate);
		log.i("show() - lastUpdate: " + lastUpdate);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClassificationsJson() {
		return classificationsJson;
	}

	public void setClassificationsJson(String classificationsJson) {
		this.classificationsJson = classificationsJson;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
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
}
