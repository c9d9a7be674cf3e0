package pt.pelbelix.exames.models;

/**
 * A row of the subjects to review list. type: 0 header, 1 subject, 2 go to summaries.
 */
public class SubjectToReviewRow {

	private String title;
	/**
	 * One of 0, 1 or 2 as listed above; the constructor takes any int.
	 */
	private int type;

	public SubjectToReviewRow(String title, int type) {
		this.title = title;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}
}
