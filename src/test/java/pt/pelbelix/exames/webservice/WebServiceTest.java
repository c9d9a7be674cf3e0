/*
 * Robolectric tests that send the app's Requests calls to a local test server, then check what
 * reached the SQLite tables and settings, or what reached the handler. Most tests sign in through
 * TestSupport, read the stored token with Utils.getToken, and pass a lambda to ok or run, which
 * hand it a handler r. run gives back a Recorder, whose error or result the test inspects.
 * Database helpers are opened just for each check and closed again. The server object from the
 * rule is used mid-test to change its replies, expire its tokens or stop it.
 */
package pt.pelbelix.exames.webservice;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.TestSupport.Recorder;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.utils.UserStateExporter;
import pt.pelbelix.exames.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static java.nio.charset.StandardCharsets.UTF_8;
import static pt.pelbelix.exames.TestSupport.ok;
import static pt.pelbelix.exames.TestSupport.rows;
import static pt.pelbelix.exames.TestSupport.run;
import static pt.pelbelix.exames.TestSupport.setting;

/** RequestTaskJackson, as Requests builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Server rule
     * object through this field.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private final Context ctx = TestSupport.app();

    @Test
    public void signInAndPackLoadLandInTheDatabase() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");

        // The sign-in stores the server's user id as the logged_user setting, and U1 is the id the
        // tester account is given.
        assertEquals("U1", setting("logged_user"));
        UserSH users = new UserSH(ctx);
        users.open();
        assertEquals(TestSupport.TESTER, users.getUser("U1").getUsername());
        users.close();
        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // These counts come from the account and pack content the server serves, not from anything
        // this test inserts: the tester owns two packs, PK_MAT among them.
        assertEquals(2, packs.getUserPacks("U1").size());
        Pack pack = packs.getPack("PK_MAT");
        // The name and the time limit of 150 are read back from the saved pack row, so they check
        // the parsing of the pack data as well as the request.
        assertEquals("Matemática A", pack.getName());
        assertEquals(150, pack.getTimeLimit());
        // both exams visible in the pack: linked through the questions' project
        assertEquals(2, packs.getExamRows("PK_MAT", "U1").size());
        packs.close();
        // Four questions marked appears_in_questions and two summaries after only the sign-in and
        // pack load show that the pack load already stored both.
        assertEquals(4, rows("question", "appears_in_questions=1"));
        assertEquals(2, rows("summary", null));
    }

    @Test
    public void userWithoutPacksIsSaved() throws Exception {
        // A separate account with no packs: the sign-in must still save the user row.
        TestSupport.signIn("nopacks@app.example", "nopacks-password");
        assertEquals("U3", setting("logged_user"));
        UserSH users = new UserSH(ctx);
        users.open();
        assertEquals("nopacks@app.example", users.getUser("U3").getUsername());
        users.close();
    }

    @Test
    public void packWithoutAnExamsVersionKeepsTheOtherVersions() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        // From now on the server returns this body for every request to the user path, so the next
        // getUserDataRequest reads a PK_MAT entry whose examsVersion is null.
        server.get().answer("/ProxyService/resources/user", "{\"id\": \"U1\", \"username\": \"tester@app.example\", \"projectLst\": "
                + "[{\"id\": \"PK_MAT\", \"version\": {\"examsVersion\": null, \"questionsVersion\": 2, \"summariesVersion\": 1}}]}");

        ok(r -> Requests.getUserDataRequest(ctx, r, Utils.getToken(ctx), null, null));
        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // The questions version (2) is taken from the new body, while the exams version stays at 1
        // rather than being cleared by the null.
        assertEquals(2, packs.getPack("PK_MAT").getQuestsVersionSrvr());
        assertEquals(1, packs.getPack("PK_MAT").getExamsVersionSrvr());
        packs.close();
    }

    @Test
    public void questionsArePagedUntilTheEnd() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        String token = Utils.getToken(ctx);

        // Asks for page 2 of PK_MAT's questions. The count grows from 4 to 7, so that page held 3
        // questions, and the saved current page becomes 2.
        ok(r -> Requests.getRandomQuestions(ctx, r, token, "PK_MAT", 2));
        assertEquals(7, rows("question", "appears_in_questions=1"));
        assertEquals(2, currentPage());
        // past the last page the server answers 204: an error for the app, the page stays
        assertNotNull(run(r -> Requests.getRandomQuestions(ctx, r, token, "PK_MAT", 3)).error);
        // The failed page 3 request does not advance the stored page.
        assertEquals(2, currentPage());
    }

    @Test
    public void setStateThenGetStateGivesTheStateBack() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        String token = Utils.getToken(ctx);
        // nothing stored yet: 204 reaches the handler as data
        Recorder empty = run(r -> Requests.getState(ctx, r, token));
        assertNull(empty.error);
        // The Recorder carries the raw response, so the 204 status itself can be read from result.
        assertEquals(204, empty.result.getStatusCode());

        ExerciseHistorySH history = new ExerciseHistorySH(ctx);
        history.open();
        ExerciseHistory eh = new ExerciseHistory();
        eh.setUserId("U1");
        eh.setPackId("PK_MAT");
        eh.setCorrectAnswers(3);
        eh.setDoneAnswers(5);
        // createdOn is kept as a string, and the same string must come back after the round trip.
        eh.setCreatedOn("1400000000");
        history.insert(eh);
        history.close();
        // exported and uploaded as UserStateSync does, then wiped as a new sign-in does
        File file = new File(ctx.getCacheDir(), "state.json");
        // The exporter reads U1's rows straight from the app's database file and writes them into
        // state.json in the cache folder. setState then uploads that file.
        new UserStateExporter(ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath(), file.getPath(), "U1").export();
        ok(r -> Requests.setState(ctx, r, token, file.getPath()));
        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        // deleteUserState clears U1's local state, so any row found after getState can only have
        // come from the server's copy. The zero count confirms the wipe.
        packs.deleteUserState("U1");
        packs.close();
        assertEquals(0, rows("exercise_history", null));

        // getState now receives the uploaded bytes with status 200 and writes them back into
        // exercise_history.
        ok(r -> Requests.getState(ctx, r, token));
        history.open();
        ExerciseHistory back = history.getAll("U1", "PK_MAT").get(0);
        history.close();
        assertEquals(3, back.getCorrectAnswers());
        assertEquals(5, back.getDoneAnswers());
        assertEquals("1400000000", back.getCreatedOn());
    }

    @Test
    public void stateIsReadPastUnknownTablesAndRefusedWhenBrokenOff() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        String token = Utils.getToken(ctx);
        // The counts are JSON strings here. The same row is reused below as the complete first row
        // of the broken body.
        String row = "{\"user_id\": \"U1\", \"pack_id\": \"PK_MAT\", \"correct_answers\": \"3\", \"done_answers\": \"5\", \"createdon\": \"1400000000\"}";
        File file = new File(ctx.getCacheDir(), "state.json");
        // a table this version does not keep, before one it does
        Files.write(file.toPath(), ("{\"notes\": [{\"user_id\": \"U1\"}], \"exercise_history\": [" + row + "]}").getBytes(UTF_8));
        // The server keeps the uploaded bytes as they are, so getState hands this exact body to
        // the parser.
        ok(r -> Requests.setState(ctx, r, token, file.getPath()));
        ok(r -> Requests.getState(ctx, r, token));
        // Only the exercise_history row is stored. The notes table in front of it is skipped
        // instead of failing the restore.
        assertEquals(1, rows("exercise_history", null));

        // broken off in a row: nothing of it is kept
        Files.write(file.toPath(), ("{\"exercise_history\": [" + row + ", {\"user_id\": \"U1\", \"correct_answers\": \"4").getBytes(UTF_8));
        // The truncated body is accepted on upload, so the failure only shows when getState parses
        // it.
        ok(r -> Requests.setState(ctx, r, token, file.getPath()));
        assertNotNull(run(r -> Requests.getState(ctx, r, token)).error);
        // The row count is unchanged at one after the failed restore.
        assertEquals(1, rows("exercise_history", null));

        // an export to a folder that is not there fails as an IOException
        UserStateExporter exporter = new UserStateExporter(ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath(),
                new File(ctx.getCacheDir(), "none/state.json").getPath(), "U1");
        // assertThrows fails unless the IOException leaves export() itself, so export must not
        // catch it.
        assertThrows(IOException.class, exporter::export);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestReplayed() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        String token = Utils.getToken(ctx);
        // Every session issued so far now counts as expired. The next request therefore meets a
        // 403, and the app must refresh before it can retry.
        server.get().expireTokens();

        ok(r -> Requests.getUserDataRequest(ctx, r, token, null, null));
        // A changed token shows that the refresh happened and was stored. logged_user still being
        // U1 shows that the replayed user-data request was handled for the same user.
        assertNotEquals(token, Utils.getToken(ctx));
        assertEquals("U1", setting("logged_user"));
    }

    @Test
    public void failingRequestsReachOnDownloadError() throws Exception {
        // refresh refused: the token is unknown to the server and no Keycloak token is stored
        assertNotNull(run(r -> Requests.getUserDataRequest(ctx, r, "unknown", null, null)).error);
        // a sign-in request is not refreshed: its 403 reaches the handler as data
        Recorder refused = run(r -> Requests.getAuthzRequest(ctx, r, "unknown"));
        // A 403 from the sign-in endpoint comes back as a normal result rather than through the
        // error path.
        assertNull(refused.error);
        assertEquals(403, refused.result.getStatusCode());
        // a stream broken off mid-summary
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        String token = Utils.getToken(ctx);
        // The summaries body stops inside a string, so parsing fails partway through the stream.
        server.get().answer("/ProxyService/resources/packs/PK_MAT/summaries", "[{\"id\": \"S9\", \"title\": \"Equa");
        assertNotNull(run(r -> Requests.getSummaries(ctx, r, token, "PK_MAT")).error);
        // a refresh that meets a network error
        server.get().expireTokens();
        // An empty answer makes the server close the refresh request without replying. The expired
        // call's refresh therefore meets a network error instead of a 403.
        server.get().answer("/ProxyService/resources/authz/refresh", "");
        assertNotNull(run(r -> Requests.getUserDataRequest(ctx, r, token, null, null)).error);
        // no server
        server.get().stop();
        assertNotNull(run(r -> Requests.getSummaries(ctx, r, "unknown", "PK_MAT")).error);
    }

    /**
     * Opens a helper just for this read and closes it before returning, so it can be called
     * between requests without keeping the database open.
     */
    private int currentPage() {
        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        int page = packs.getPack("PK_MAT").getQuestionsCurrentPage();
        packs.close();
        return page;
    }
}
