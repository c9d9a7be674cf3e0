/*
 * Stores user profile rows (id, username, password, name parts, current pack id) and maps them to
 * User objects. getUser reads one row by id, and getAllUsers reads every row except those with one
 * fixed username. update rewrites the non-id columns of an existing row, while add writes a full
 * row including the id through UtilSQLite.insertOrUpdate. getValues serves both writes, so they
 * use the same column set, and buildUser does the reverse mapping.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.UtilSQLite;

public class UserSH {

    private static final String TAG = UserSH.class.getSimpleName();

    private static final String TABLE = "user";
    private static final String ID = "id";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String NAME = "name";
    private static final String FIRST_NAME = "first_name";
    private static final String SURNAME = "surname";
    private static final String OTHER_NAMES = "other_names";
    private static final String CURR_PACK_ID = "current_pack_id";


    private DatabaseHelper dbHelper;
    // Database fields
    private SQLiteDatabase mDatabase;

    private CrashLog log = new CrashLog(TAG);

    public UserSH(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Returns null for an unknown id.
     */
    public User getUser(String userId) {
        String sql = " SELECT * FROM user" +
                " WHERE " + ID + "=?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{userId});
        // moveToFirst both places the cursor and reports an empty result, so an unknown id yields
        // null without a separate emptiness check.
        User user = c.moveToFirst() ? buildUser(c) : null;
        c.close();
        return user;
    }

    // Lists every stored user except the demo account
    public ArrayList<User> getAllUsers() {
        // SQLite reads the double-quoted text as a string literal here because no column has that
        // name. Rows with a NULL username are also left out, since <> against NULL is never true.
        String sql = " SELECT * FROM user" +
                " WHERE " + USERNAME + "<>\"demo.user@publisher.example\"";
        Cursor c = UtilSQLite.queryDB(mDatabase, sql);
        return buildArrayList(c);

    }


    /**
     * Changes only the row with the user's id. A user not yet stored changes nothing, and the
     * affected-row count is not returned, so rows are created through add(). The id is not in the
     * values, so it is never changed.
     */
    public void update(User user) {
        log.i("update() - user id: " + user.getId());

        ContentValues values = getValues(user);

        String whereClause = ID + "=?";

        mDatabase.update(TABLE, values, whereClause, new String[]{String.valueOf(user.getId())});
    }

    public void add(User user) {

        ContentValues values = getValues(user);

        // The id is added only here, because getValues leaves it out so that update() cannot
        // change it.
        values.put(ID, user.getId());
        UtilSQLite.insertOrUpdate(mDatabase, TABLE, values);

        log.i("add() - User inserted with id: " + user.getId());
        user.show();
    }

    /**
     * Writes every non-id column, and ContentValues stores a null getter result as SQL NULL.
     */
    private ContentValues getValues(User user) {
        ContentValues values = new ContentValues();
        values.put(USERNAME, user.getUsername());
        values.put(PASSWORD, user.getPassword());
        values.put(NAME, user.getName());
        values.put(FIRST_NAME, user.getFirstName());
        values.put(SURNAME, user.getSurname());
        values.put(OTHER_NAMES, user.getOtherNames());
        values.put(CURR_PACK_ID, user.getCurrentPackId());
        return values;
    }

    private ArrayList<User> buildArrayList(Cursor c) {
        ArrayList<User> users = new ArrayList<>();

        // Returns an empty list when there are no rows; the cursor is closed in both cases.
        if (c.moveToFirst()) {
            do {
                User user = buildUser(c);
                users.add(user);
            } while (c.moveToNext());
        }

        c.close();
        return users;
    }

    private User buildUser(Cursor c) {
        String id = UtilSQLite.getString(c, ID);
        String username = UtilSQLite.getString(c, USERNAME);
        String password = UtilSQLite.getString(c, PASSWORD);
        String name = UtilSQLite.getString(c, NAME);
        String firstName = UtilSQLite.getString(c, FIRST_NAME);
        String surname = UtilSQLite.getString(c, SURNAME);
        String otherNames = UtilSQLite.getString(c, OTHER_NAMES);
        String currPackId = UtilSQLite.getString(c, CURR_PACK_ID);
        User user = new User();
        user.setId(id);
        user.setUsername(username);
        user.setPassword(password);
        user.setName(name);
        user.setFirstName(firstName);
        user.setSurname(surname);
        user.setOtherNames(otherNames);
        user.setCurrentPackId(currPackId);
        return user;
    }
}
