package pt.taltero.mvtracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class MVTrackSQL {

    public static String TABLE_MV_TRACK = "MV_TRACK";

    /**
     * track_date defaults to the insert time, so inserts never set it. The dates read back are
     * SQLite's "YYYY-MM-DD HH:MM:SS" UTC text.
     */
    public static String MV_TRACK_CREATE = "create table " + TABLE_MV_TRACK +
            "(id INTEGER PRIMARY KEY, " +
            "action_id TEXT, " +
            "ref_id TEXT, " +
            "track_date DATETIME DEFAULT CURRENT_TIMESTAMP, " +
            "category TEXT DEFAULT '', " +
            "label TEXT DEFAULT '', " +
            "value TEXT DEFAULT '', " +
            "is_action INTEGER DEFAULT(0));";

    public static String MV_TRACK_DROP = "DROP TABLE IF EXISTS " + TABLE_MV_TRACK;

    /**
     * The order must match the schema. The inserts and both readers address columns by index into
     * this array.
     */
    public static String[] COLUMN_NAMES = {
            "id",
            "action_id",
            "ref_id",
            "track_date",
            "category",
            "label",
            "value",
            "is_action"
    };

    // Helper para a base de dados MVTrack
    private MVTrackSqlHelper dbHelper;

    // Base de dados de tracks
    private SQLiteDatabase database;

    /**
     * Construtor
     */
    public MVTrackSQL(Context context) {
        dbHelper = MVTrackSqlHelper.getInstance(context);
    }

    /**
     * Abrir um cursor para a base de dados MVTrack.
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        // This must be called before any other method; until then database is null. Each open must
        // be matched by one close because the helper counts references.
        database = dbHelper.openDatabase();
    }

    /**
     * Fechar o cursor para a base de dados MVTrack.
     */
    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Criar uma ação na base de dados.
     *
     * @return objeto do tipo MVTrack
     */
    public MVTrack createTrack(String action_id, String ref_id) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAMES[1], action_id);
        values.put(COLUMN_NAMES[2], ref_id);

        // insert returns -1 on failure. getTrack(-1) then finds no row, so the caller gets null.
        int insertId = (int) database.insert(TABLE_MV_TRACK, null, values);

        return getTrack(insertId);
    }


    /**
     * Criar uma ação na base de dados.
     *
     * @return objeto do tipo MVTrack
     */
    public MVTrack createTrack(String action_id, String category, String label, String value, String ref_id) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAMES[1], action_id);
        values.put(COLUMN_NAMES[2], ref_id);
        values.put(COLUMN_NAMES[4], category);
        values.put(COLUMN_NAMES[5], label);
        values.put(COLUMN_NAMES[6], value);
        values.put(COLUMN_NAMES[7], 1);
        int insertId = (int) database.insert(TABLE_MV_TRACK, null, values);

        return getTrack(insertId);
    }


    /**
     * Procurar um track com especifico id.
     *
     * @return objeto do tipo MVTrack
     */
    private MVTrack getTrack(int id) {
        MVTrack track = null;

        Cursor cursor = database.query(TABLE_MV_TRACK,
                COLUMN_NAMES, " id = ?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // moveToFirst is already false for an empty cursor, so the count test and the second move
        // change nothing.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int i_id = Integer.parseInt(cursor.getString(0));
            String action_id = cursor.getString(1);
            String ref_id = cursor.getString(2);
            String date = cursor.getString(3);
            String category = cursor.getString(4);
            String label = cursor.getString(5);
            String value = cursor.getString(6);
            String is_action = cursor.getString(7);

            cursor.close();
            // The cursor is closed in both branches; keep it that way if the row reading is
            // changed.
            track = new MVTrack(i_id, action_id, ref_id, date, category, label, value, is_action);
        } else {
            cursor.close();
        }

        return track;
    }


    /**
     * Apagar todas as linhas da tabela.
     */
    public void deleteAllRecords() {
        database.delete(TABLE_MV_TRACK, null, null);
    }


    /**
     * Apagar as linhas dos tracks dados.
     */
    public void deleteTracks(ArrayList<MVTrack> tracks) {
        for (MVTrack t : tracks) {
            database.delete(TABLE_MV_TRACK, "id = ?", new String[]{String.valueOf(t.id)});
        }
    }


    /**
     * Procurar todas as ocorrencias da tabela.
     *
     * @return list com os MVTrack
     */
    public ArrayList<MVTrack> getTracks() {
        // Query para obter todos os registos da tabela MVTrack
        Cursor cursor = database.query(TABLE_MV_TRACK,
                COLUMN_NAMES, "", new String[]{},
                null, null, null, null);

        ArrayList<MVTrack> ret;
        // Verificar se a tabela está vazia
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            ret = new ArrayList<>();

            if (cursor.moveToFirst()) {
                // The loop is driven by getCount and each step calls moveToNext, so the row order
                // is whatever the query returned.
                for (int i = 0; i < cursor.getCount(); i++) {

                    int i_id = Integer.parseInt(cursor.getString(0));
                    String action_id = cursor.getString(1);
                    String ref_id = cursor.getString(2);
                    String date = cursor.getString(3);
                    String category = cursor.getString(4);
                    String label = cursor.getString(5);
                    String value = cursor.getString(6);
                    String is_action = cursor.getString(7);

                    MVTrack track = new MVTrack(i_id, action_id, ref_id, date, category, label, value, is_action);
                    ret.add(track);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } else {
            cursor.close();
            // An empty table yields an empty list, never null.
            ret = new ArrayList<>();
        }
        return ret;
    }

}
