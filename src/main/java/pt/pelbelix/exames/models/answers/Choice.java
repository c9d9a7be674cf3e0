package pt.pelbelix.exames.models.answers;

/**
 * An option of a multiple choice answer.
 */
public class Choice {

	/**
	 * An int, unlike the String ids of the other models.
	 */
	private int id;
	private String text;

	public Choice() {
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
}
