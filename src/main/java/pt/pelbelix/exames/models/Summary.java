/*
 * Holds a summary's id, title, HTML content and the id of the subcategory it belongs to, all
 * filled through setters after the empty constructor, so every field stays null until it is set.
 */
package pt.pelbelix.exames.models;

/**
 * A summary of a subcategory; content is HTML.
 */
public class Summary {

	private String id;
	private String subCategoryId;
	private String title;
	private String content;

	public Summary() {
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
