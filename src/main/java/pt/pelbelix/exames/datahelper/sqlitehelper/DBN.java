/*
 * Table and column name constants for the database schema, one group per table. Several values
 * repeat across groups: "pack_id" appears twice, and ID ("id") is declared under User but is a
 * generic name. CATEGORY_DB_TABLE has the same value as CategorySQLiteHelper.TABLE, so renaming
 * one does not rename the other. Tables such as pack, exam and summary have only a table-name
 * constant here.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

/**
* Database Names (DBN).
* 
*         All Database names Tables and Columns should be placed here.
* 
*/
public class DBN {
	/** User */
	public static final String USER_DB_TABLE = "user";
	/**
	 * ID and SERVER_ID carry generic names, so other tables can use them as well.
	 */
	public static final String ID = "id";
	public static final String SERVER_ID = "server_id";
	public static final String USER_USERNAME = "username";
	public static final String USER_PASSWORD = "password";
	public static final String USER_NAME = "name";
	public static final String USER_FIRST_NAME = "first_name";
	public static final String USER_SURNAME = "surname";
	public static final String USER_OTHER_NAMES = "other_names";
	public static final String USER_SCHOOL = "school";

	/** Project */
	public static final String PROJECT_DB_TABLE = "project";
	public static final String PROJ_DESCRIPTION = "description";
	public static final String PROJ_IS_EXPIRED = "is_expired";
	public static final String PROJ_IS_CURRENT = "is_current";

	/** Pack */
	public static final String PACK_DB_TABLE = "pack";

	/** Project Pack */
	public static final String PROJ_PACK_TABLE = "project_pack";
	/**
	 * Has the same value as CategorySQLiteHelper.PROJ_ID.
	 */
	public static final String PROJ_PACK_PROJ_ID = "project_id";
	public static final String PROJ_PACK_PACK_ID = "pack_id";

	/** User Pack */
	public static final String USER_PACK_DB_TABLE = "user_pack";
	public static final String USER_PACK_USER_ID = "user_id";
	/**
	 * Has the same value as PROJ_PACK_PACK_ID; the two stay separate per table.
	 */
	public static final String USER_PACK_PACK_ID = "pack_id";

	/** Exam */
	public static final String EXAM_DB_TABLE = "exam";

	/** Question */
	public static final String QUESTION_DB_TABLE = "question";
	public static final String INTERNAL_ID = "internal_id";

	/** Question Resource */
	public static final String QUESTION_RESOURCE_DB_TABLE = "question_resource";

	/** Resource */
	public static final String RESOURCE_DB_TABLE = "resource";

	/** Category */
	public static final String CATEGORY_DB_TABLE = "category";

	/** Subcategory */
	public static final String SUBCATEGORY_DB_TABLE = "subcategory";

	/** Session Setting */
	public static final String SESSION_SETTING_DB_TABLE = "session_setting";
	/**
	 * Session settings are stored as name/value pairs, each identified by setting_id.
	 */
	public static final String SESSION_SETT_ID = "setting_id";
	public static final String SESSION_SETT_NAME = "name";
	public static final String SESSION_SETT_VALUE = "value";

	/** Summary */
	public static final String SUMMARY_DB_TABLE = "summary";

	
}
