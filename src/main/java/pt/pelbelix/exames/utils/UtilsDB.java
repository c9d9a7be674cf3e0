package pt.pelbelix.exames.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UtilsDB {

	private static final CrashLog log = CrashLog.build(UtilsDB.class.getSimpleName());

	/**
	 * Runs each statement of an SQL file in the assets. Statements end with ';'; blank lines and
	 * lines starting with "--" are skipped.
	 */
	public static void executeSqlScript(Context context, SQLiteDatabase db, String assetPath) {
		StringBuilder script = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				// Only whole-line comments are dropped; text after "--" on a statement line is
				// kept and sent to SQLite.
				if (trimmed.length() > 0 && !trimmed.startsWith("--")) {
					script.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			log.e("executeSqlScript() - can not read " + assetPath + ": " + e.getMessage());
			// A read failure runs no statement at all.
			return;
		}
		// Pieces that are only whitespace, such as what follows the last ';', are skipped.
		for (String statement : script.toString().split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	/**
	 * Replaces every occurrence of placeholder in sql by value. The placeholders sit inside quoted
	 * literals, so single quotes in value are doubled.
	 */
	public static String replaceInQuery(String sql, String placeholder, String value) {
		// Example: O'Neil becomes O''Neil, which reads back as O'Neil inside '...'.
		return sql.replace(placeholder, value.replace("'", "''"));
	}
}
