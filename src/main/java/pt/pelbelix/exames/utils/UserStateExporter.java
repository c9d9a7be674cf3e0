/*
 * Streams one user's rows from six tables of the SQLite database at dbPath into a JSON file at
 * filePath, using Jackson's streaming generator. The constructor creates the generator, which
 * opens the file. export() then writes one object with a field per table, each holding an array of
 * row objects, and closes the generator, so each instance exports once. Every column is written as
 * a string, and SQL NULL is written as "". For example:
 * {"subcategory_progress":[{"user_id":"7","score":"40"}],"exam_progress":[],...}.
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

public class UserStateExporter {

    CrashLog log = new CrashLog(UserStateExporter.class.getSimpleName());

    private String dbPath;
    private String filePath;
    private String userId;
    JsonGenerator jGenerator;

    public UserStateExporter(String dbPath, String filePath, String userId) {
        this.dbPath = dbPath;
        this.filePath = filePath;
        this.userId = userId;

        log.i("UserStateExporter() - dbPath: " + dbPath);
        log.i("UserStateExporter() - filePath: " + filePath);
        log.i("UserStateExporter() - userId: " + userId);

        JsonFactory jFactory = new JsonFactory();
        try {
            // On failure jGenerator stays null and export() throws an IOException.
            jGenerator = jFactory.createJsonGenerator(new File(filePath), JsonEncoding.UTF8);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "UserStateHelper() - ERROR, an exception was thrown. Exception: "
                    + e.toString();
            // The constructor reports the failure and returns normally. The error only reaches the
            // caller when export() is called.
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }
    }

    public void export() throws IOException {
        log.i("export()");
        if (jGenerator == null)
            throw new IOException("export() - the file could not be created: " + filePath);

        jGenerator.writeStartObject(); // {

        // Fields appear in this fixed order, and each call adds one table's field and array to the
        // open object.
        exportRecords("subcategory_progress");
        exportRecords("exam_progress");
        exportRecords("exam_answer");
        exportRecords("question_answer");
        exportRecords("exercise_history");
        exportRecords("exam_history");

        jGenerator.writeEndObject(); // }
        // Closing flushes the buffered JSON to the file. Without it the file can be left
        // incomplete.
        jGenerator.close();
    }


    /**
     * Opens the database read-only for each table and closes it after reading, so no connection is
     * held between tables.
     */
    private void exportRecords(String tableName) throws IOException {
        jGenerator.writeFieldName(tableName);
        jGenerator.writeStartArray(); // [

        SQLiteDatabase myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        // The table name is joined into the SQL text, so only the fixed names passed by export()
        // should reach it. The user id is bound as a parameter.
        String searchQuery = " SELECT  *  FROM " + tableName + " WHERE user_id=?";
        // String.valueOf turns a null userId into the text "null", which is then matched
        // literally.
        Cursor cursor = myDataBase.rawQuery(searchQuery, new String[]{String.valueOf(userId)});

        // On an empty result moveToFirst fails and isAfterLast is already true, so the table is
        // written as [].
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int totalColumn = cursor.getColumnCount();

            jGenerator.writeStartObject(); // {
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    // getString returns numbers as text, so an integer 5 is written as "5".
                    if (cursor.getString(i) != null) {
                        jGenerator.writeStringField(cursor.getColumnName(i), cursor.getString(i));
                    } else {
                        jGenerator.writeStringField(cursor.getColumnName(i), "");
                    }
                }
            }
            jGenerator.writeEndObject(); // }

            cursor.moveToNext();
        }
        cursor.close();
        myDataBase.close();

        jGenerator.writeEndArray(); // ]
    }
}
