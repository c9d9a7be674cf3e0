/*
 * Reads one user's rows from six tables of the SQLite database at dbPath and returns them as a
 * JSON string built in memory with org.json. getUserState calls getRecords for each table to turn
 * its rows into a JSONArray of row objects, then addTable stores that array under the table name
 * in userState. The constructor also opens a Jackson generator on filePath, which creates or
 * empties that file when the object is built. exportUserState writes through that generator. A
 * failed column or table is reported to Crashlytics and skipped, while the rest is still returned.
 */
package pt.pelbelix.exames.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStateHelper {

    CrashLog log = new CrashLog(UserStateHelper.class.getSimpleName());

    private String dbPath;
    private String filePath;
    private String userId;
    /**
     * Replaced on every getUserState call, so nothing from an earlier call carries over.
     */
    JSONObject userState;
    JsonGenerator jGenerator;

    public UserStateHelper(String dbPath, String filePath, String userId) {
        this.dbPath = dbPath;
        this.filePath = filePath;
        this.userId = userId;

        log.i("UserStateHelper() - filePath: " + filePath);

        JsonFactory jFactory = new JsonFactory();
        try {
            jGenerator = jFactory.createJsonGenerator(new File(filePath), JsonEncoding.UTF8);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "UserStateHelper() - ERROR, an exception was thrown. Exception: "
                    + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }
    }

    public void exportUserState() throws IOException {
        // Writes only an empty object {} with no table data.
        jGenerator.writeStartObject(); // {

        jGenerator.writeEndObject(); // }
    }

    public String getUserState() {
        log.i("getUserState()");
        userState = new JSONObject();

        ArrayList<String> tables = new ArrayList<String>();
        tables.add("subcategory_progress");
        tables.add("exam_progress");
        tables.add("exam_answer");
        tables.add("question_answer");
        tables.add("exercise_history");
        tables.add("exam_history");

        for (String table : tables) {
            // Each table is read on its own. A table with no rows for the user gives an empty
            // array, not a missing key.
            JSONArray tableRecords = getRecords(table);
            addTable(table, tableRecords);
        }

        // The result looks like {"exam_answer":[{"user_id":"7","answer":"B"}],...}, with every
        // value as a string.
        return userState.toString();
    }

    private JSONArray getRecords(String tableName) {
        log.i("getRecords() - dbPath: " + dbPath + " tableName: " + tableName);

        // Opened for each table and closed once its rows are read.
        SQLiteDatabase myDataBase = SQLiteDatabase.openDatabase(dbPath, null,
                SQLiteDatabase.OPEN_READONLY);

        // The table name is joined into the SQL text and comes only from the fixed list in
        // getUserState. The user id is bound as a parameter.
        String searchQuery = " SELECT  *  FROM " + tableName + " WHERE user_id=?";

        // A null userId becomes the literal "null" through String.valueOf.
        Cursor cursor = myDataBase.rawQuery(searchQuery, new String[]{String.valueOf(userId)});

        JSONArray resultSet = new JSONArray();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    // A failure here skips only this column. The row is still added with its other
                    // columns.
                    try {
                        if (cursor.getString(i) != null) {
                            // Values are kept as text, so a numeric 12 becomes "12", and SQL NULL
                            // becomes "".
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                        } else {
                            rowObject.put(cursor.getColumnName(i), "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg = "getRecords() - ERROR, an exception was thrown. Table: "
                                + tableName + " Exception: " + e.toString();
                        Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
                    }
                }
            }
            // The row is appended even if every column failed, giving {}.
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        myDataBase.close();
        return resultSet;
    }

    private void addTable(String tableName, JSONArray tableRecords) {
        try {
            // If the put fails, that table's key is missing from the result while the other tables
            // stay.
            userState.put(tableName, tableRecords);
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "addTable() - ERROR, an exception was thrown. Table: " + tableName
                    + " Exception: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }
    }
}
