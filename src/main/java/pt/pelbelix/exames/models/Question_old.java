/*
 * Mutable holder with an int id and an int type, unlike Question's string fields, plus a
 * multiple-choice answer.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.models.answers.MultiChoiceAnswer;

/**
 * Old question model, used only by the test data.
 */
public class Question_old {

	private int id;
	private String text;
	private int type;
	/**
	 * Set through setAnswer, but the class has no getter for it.
	 */
	private MultiChoiceAnswer answer;

	public Question_old() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAnswer(MultiChoiceAnswer answer) {
		this.answer = answer;
	}
}
