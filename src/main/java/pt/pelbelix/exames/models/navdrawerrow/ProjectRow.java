/*
 * NavDrawerRow subtype that adds a course id string to the inherited name and type.
 */
package pt.pelbelix.exames.models.navdrawerrow;

public class ProjectRow extends NavDrawerRow {

	public String courseId;

	public ProjectRow(String name, int type, String courseId) {
		super(name, type);
		this.courseId = courseId;
	}

}
