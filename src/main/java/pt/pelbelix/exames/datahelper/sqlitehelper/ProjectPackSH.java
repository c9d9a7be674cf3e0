/*
 * Names the project_pack table and its pack and project columns.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

public class ProjectPackSH {
	public static final String TABLE = "project_pack";

	public static final String PACK_ID = "pack_id";
	public static final String PROJ_ID = "project_id";
}
