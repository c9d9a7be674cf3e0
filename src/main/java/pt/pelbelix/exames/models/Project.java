package pt.pelbelix.exames.models;

/**
 * A project (subject area) of a pack.
 */
public class Project {

	/**
	 * Ids are text, as in Category.projectId.
	 */
	private String id;
	private String name;

	public Project() {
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
}
