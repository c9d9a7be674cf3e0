/*
 * Checks that a first open gives DatabaseHelper's schema at version 62 with a fixed set of 23
 * tables, and that reopening a file marked version 61 wipes stored data while leaving every table
 * usable. Helpers are opened and closed around each step, so the tests go through the same open
 * path the app uses. A third test reads users back and checks that session_setting keeps no
 * password.
 */
package pt.pelbelix.exames.datahelper.sqlitehelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.User_old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The shared database: its schema on a fresh install, and the wipe when the app's DB version rises. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * TreeSet keeps this set and the one built by tables both sorted by name, so equality ignores
     * creation order; a table added to the schema makes both schema tests fail until it is listed
     * here.
     */
    private static final TreeSet<String> TABLES = new TreeSet<>(Arrays.asList("user", "project", "pack",
            "project_pack", "user_pack", "category", "subcategory", "exam", "question", "exam_question",
            "resource", "question_resource", "summary", "summary_resource", "question_answer",
            "subcategory_progress", "exam_progress", "exam_answer", "exam_history", "exercise_history",
            "user_stat", "settings", "session_setting"));

    @Test
    public void firstOpenCreatesTheSchema() throws Exception {
        Context ctx = TestSupport.freshDatabase();
        // LoginActivity's first read on a fresh install
        SettingSQLiteHelper settings = new SettingSQLiteHelper(ctx);
        settings.open();
        // On a database that has just been created, the setting reads back as null.
        assertNull(settings.getSettingValue("logged_user"));

        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).openDatabase();
        // 62 is the version the helper stamps on the file; the upgrade test lowers it to 61, one
        // below.
        assertEquals(62, db.getVersion());
        assertEquals(TABLES, tables(db));
        DatabaseHelper.getInstance(ctx).closeDatabase();
        settings.close();
    }

    @Test
    public void upgradeDropsAndRecreatesEveryTable() throws Exception {
        Context ctx = TestSupport.freshDatabase();
        SettingSQLiteHelper settings = new SettingSQLiteHelper(ctx);
        settings.open();
        // Data written before the upgrade, one setting and one exercise session, must both be gone
        // afterwards.
        settings.setSetting("logged_user", "U1");
        settings.close();
        ExerciseHistorySH history = new ExerciseHistorySH(ctx);
        history.open();
        history.insert(session("1400000000"));
        history.close();

        // an install made by the previous DB version, then the app restarts
        SQLiteDatabase old = SQLiteDatabase.openDatabase(ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Rewriting the stored version directly makes the next open find a version older than 62.
        old.setVersion(61);
        old.close();
        // The checks below depend on this reopen seeing the version 61 written above.
        ctx = TestSupport.freshDatabase();

        settings = new SettingSQLiteHelper(ctx);
        settings.open();
        // The wipe removed both the setting and the earlier exercise session.
        assertNull(settings.getSettingValue("logged_user"));
        settings.close();
        history = new ExerciseHistorySH(ctx);
        history.open();
        assertEquals(0, history.getAll("U1", "PK").size());
        // Inserting and reading back after the wipe shows that the recreated exercise_history
        // table works.
        history.insert(session("1400000001"));
        assertEquals("1400000001", history.getAll("U1", "PK").get(0).getCreatedOn());
        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).openDatabase();
        assertEquals(62, db.getVersion());
        assertEquals(TABLES, tables(db));
        DatabaseHelper.getInstance(ctx).closeDatabase();
        history.close();
    }

    @Test
    public void storedUsersReadBack() throws Exception {
        Context ctx = TestSupport.freshDatabase();
        UserSH users = new UserSH(ctx);
        users.open();
        assertNull(users.getUser("U9"));
        users.close();

        SessionSettingSQLiteHelper session = new SessionSettingSQLiteHelper(ctx);
        session.open();
        User_old user = new User_old();
        user.setUsername(TestSupport.TESTER);
        user.setPassword(TestSupport.TESTER_PASSWORD);
        session.insertUser(user);
        assertEquals(TestSupport.TESTER, session.getLoggedUser().getUsername());
        // A single insert leaves exactly one logged user.
        assertEquals(1, session.countLoggedUsers());
        session.close();
        // The user was given a password, yet no session_setting row keeps one.
        assertEquals(0, TestSupport.rows("session_setting", "password IS NOT NULL"));
    }

    private static ExerciseHistory session(String createdOn) {
        ExerciseHistory eh = new ExerciseHistory();
        eh.setUserId("U1");
        eh.setPackId("PK");
        eh.setCreatedOn(createdOn);
        return eh;
    }

    private static TreeSet<String> tables(SQLiteDatabase db) {
        TreeSet<String> names = new TreeSet<>();
        // Tables named sqlite_ (such as sqlite_sequence) and Android's android_metadata are
        // created outside the app's schema, so they are filtered out.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }
}
