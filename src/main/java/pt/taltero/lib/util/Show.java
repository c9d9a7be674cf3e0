package pt.taltero.lib.util;

/**
 * 
 * Classe que tem operações do Log que sao preferiveis de serem usadas no lugar das do Log.
 * A class TAG vai na msg de log e o APP_NAME vai como TAG.
 *
 */
public class Show {

	/**
	 * Default tag used until init is called, so logging before init still works but under this
	 * placeholder tag.
	 */
	private static String APP_NAME = "<give name to Show.APP_NAME>";

	/**
	 * Inits all logging, with the provided APP_NAME.
	 * @param appTag - string to use as tag on all logging
	 */
	public static void init(String appTag){
		APP_NAME = appTag;
	}

	/**
	 * Prints to console a given msg.
	 * @param classTag - unique identifier for where the log is happening.
	 * @param msg - information.
	 */
	public static void i(String classTag, String msg){
		android.util.Log.i(APP_NAME, prepClassTag(classTag) + msg);
	}


	/**
	 * Prints error to console.
	 * @param classTag - unique identifier for where the log is happening.
	 * @param msg - information.
	 */
	public static void e(String classTag, String msg){
		android.util.Log.e(APP_NAME, prepClassTag(classTag) + msg);
	}

	/**
	 * Every message becomes "classTag - msg"; a null classTag prints as "null - ".
	 */
	private static String prepClassTag(String classTag){
		return classTag + " - ";
	}
}
