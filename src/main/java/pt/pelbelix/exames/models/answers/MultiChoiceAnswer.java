package pt.pelbelix.exames.models.answers;

import java.util.ArrayList;

/**
 * A multiple choice answer: a statement and its choices.
 */
public class MultiChoiceAnswer extends Answer {

	private String text;
	private ArrayList<Choice> choices;

	public MultiChoiceAnswer() {
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The list is stored as passed, not copied, so later changes by the caller show here.
	 */
	public void setChoices(ArrayList<Choice> choices) {
		this.choices = choices;
	}
}
