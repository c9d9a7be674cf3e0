/*
 * Mutable holder for a category's id and name and the id of the project it belongs to. All fields
 * start null and are filled only through the setters.
 */
package pt.pelbelix.exames.models;

/**
 * A category of a project.
 */
public class Category {

	private String id;
	private String name;
	private String projectId;

	public Category() {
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

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
