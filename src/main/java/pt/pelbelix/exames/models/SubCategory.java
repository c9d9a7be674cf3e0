/*
 * Plain holder of a subcategory's id, name and the id of the category it belongs to; each field
 * stays null until its setter is called.
 */
package pt.pelbelix.exames.models;

/**
 * A subcategory (subject) of a category.
 */
public class SubCategory {

	private String id;
	private String name;
	private String categoryId;

	public SubCategory() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
}
