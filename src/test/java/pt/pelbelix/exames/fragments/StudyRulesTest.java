/*
 * Checks the rules under the study screens against the database and the server: how each question
 * type is graded, how the best session of the last seven days is picked, how summary rows count
 * summaries and review marks per pack, and how a failed resource download is still reported
 * finished and succeeds when tried again. Test data is written through TestSupport helpers or the
 * app's SQLite helpers, each helper opened and closed around its use. Finished counts the
 * finished-download events on the default EventBus, so the download test can wait for each run.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;
import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SummaryRow;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.rows;

/** The rules under the study jobs: grading, best of the week, summary counts, downloads tried again. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {

    /**
     * Rule around each test that keeps up the server; the download test stops it and starts its
     * own on port 8089.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private final Context ctx = TestSupport.app();

    @Test
    public void exerciseAnswersAreGradedAllOrNothingPerType() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_POR");
        // per question page: a right answer, then a wrong one (none chosen, a wrong pick, one blank left...);
        // choices and words to order are shown as saved, shuffled
        List<String> choices = texts("POR_Q1"), words = texts("POR_Q6");
        JSONArray places = new JSONArray();
        for (String word : words)
            places.put("" + (Arrays.asList("O", "gato", "dorme").indexOf(word) + 1));
        Map<String, String[]> answers = new HashMap<>();
        // The right choice is sent as its index in the saved order, as a string; the wrong answer
        // is an empty string, with nothing chosen.
        answers.put("mc", new String[] {"[\"" + choices.indexOf("correr") + "\"]", ""});
        answers.put("tf", new String[] {"[\"true\",\"false\"]", "[\"true\",\"true\"]"});
        answers.put("ma", new String[] {"[\"a\",\"b\"]", "[\"b\",\"a\"]"});
        answers.put("da", new String[] {"[\"Eça\"]", "[\"Camões\"]"});
        answers.put("es", new String[] {"[\"Fernando\",\"Pessoa\"]", "[\"Fernando\"]"});
        answers.put("or", new String[] {places.toString(), "[\"1\",\"1\",\"1\"]"});
        // an open answer goes as the page's object and counts either way
        answers.put("oa", new String[] {"{\"answer\":\"A viagem à Índia.\",\"topics\":[1,1]}", "{\"answer\":\"Não sei.\",\"topics\":[0,0]}"});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // TestSupport.exercise creates an empty session for PK_POR stamped now and returns its id,
        // which the questions' answers are linked to.
        UtilNavigation.startQuestionFragForExercises(main, new ArrayList<>(Arrays.asList("SUB_POR_1", "SUB_POR_2")), TestSupport.exercise("PK_POR", System.currentTimeMillis() / 1000, 0, 0));
        shadowOf(getMainLooper()).idle();

        // least answered first: the 7 questions once with the right answer, then once with the wrong one
        for (int n = 0; n < 14; n++) {
            // The fragment is looked up again on every round because each question gets a fragment
            // of its own.
            QuestionFragment q = (QuestionFragment) main.getSupportFragmentManager().findFragmentByTag("QuestionFragment");
            ((JSInterface) shadowOf(q.webView).getJavascriptInterface("JSInterface")).setLastUserAnswer(answers.get(page(q))[n / 7]);
            // The first click verifies and grades; the second continues to the next question.
            q.tvVerifyContinueBtn.performClick();
            q.tvVerifyContinueBtn.performClick();
            shadowOf(getMainLooper()).idle();
        }
        // The six questions that are not open answers count one correct answer out of two.
        assertEquals(6, rows("question_answer", "question_id<>'POR_Q7' AND correct_answers=1 AND questions_answered=2"));
        // POR_Q7, the open answer, counts as correct both times.
        assertEquals(1, rows("question_answer", "question_id='POR_Q7' AND correct_answers=2 AND questions_answered=2"));
    }

    @Test
    public void bestOfTheLastSevenDaysLeavesOlderSessionsOutAndKeepsTheNewerOnTies() throws Exception {
        // Timestamps in seconds, as createdon is stored.
        long now = System.currentTimeMillis() / 1000, day = 24 * 3600;
        // Session 8 days old at 5/5 falls outside the week; 2/4 and 1/2 both come to 0.5, so the
        // newer one, a day old, wins; today's 0/0 is not picked.
        TestSupport.exercise("PK_MAT", now - 8 * day, 5, 5);
        TestSupport.exercise("PK_MAT", now - 3 * day, 2, 4);
        TestSupport.exercise("PK_MAT", now - day, 1, 2);
        TestSupport.exercise("PK_MAT", now, 0, 0);
        TestSupport.exercise("PK_POR", now - 8 * day, 3, 3);
        ExerciseHistorySH exercises = new ExerciseHistorySH(ctx);
        exercises.open();
        assertEquals("" + (now - day), exercises.getBestFromLast7Days("U1", "PK_MAT").getCreatedOn());
        // PK_POR's only session is 8 days old, so no best is found.
        assertNull(exercises.getBestFromLast7Days("U1", "PK_POR"));
        exercises.close();

        // 190 is too old; the two 120s tie and the one from a day ago is the newer; today's 80 is
        // lower.
        TestSupport.exam("MAT_E1", now - 8 * day, 190);
        TestSupport.exam("MAT_E1", now - 2 * day, 120);
        TestSupport.exam("MAT_E1", now - day, 120);
        TestSupport.exam("MAT_E1", now, 80);
        ExamHistorySH exams = new ExamHistorySH(ctx);
        exams.open();
        // Looked up by pack, so the sessions saved under MAT_E1 count under PK_MAT.
        assertEquals("" + (now - day), exams.getBestFromLast7Days("U1", "PK_MAT").getCreatedOn());
        exams.close();
    }

    @Test
    public void summaryRowsCountTheSummariesAndReviewMarksOfEachSubject() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_POR");
        SubCatProgressSH progress = new SubCatProgressSH(ctx);
        progress.open();
        progress.setAsToReview("U1", "PK_POR", "SUB_POR_2", true);
        // A mark stored under PK_MAT for a PK_POR subject, which must not be counted in PK_POR.
        progress.setAsToReview("U1", "PK_MAT", "SUB_POR_1", true);
        progress.close();

        PackSQLiteHelper packs = new PackSQLiteHelper(ctx);
        packs.open();
        Map<String, String> subjects = new TreeMap<>();
        int summaries = 0;
        // The rows are a mix of subject rows and summary rows, told apart by getType.
        for (SummaryRow row : packs.getSubCategoriesFromSummaries("PK_POR", "U1")) {
            if (row.getType() == SummaryRow.SUB_CATEGORY)
                subjects.put(row.getName(), row.getSummaryCount() + (row.isToReview() ? ", to review" : ""));
            if (row.getType() == SummaryRow.SUMMARY)
                summaries++;
        }
        // Only the mark made in PK_POR counts.
        assertEquals(1, packs.getSubCatsToReview("PK_POR", "U1"));
        packs.close();
        // the mark made in the other pack does not count here
        assertEquals("{Autores e obras=1, to review, Classes de palavras=2}", subjects.toString());
        // 1 summary in "Autores e obras" plus 2 in "Classes de palavras".
        assertEquals(3, summaries);
    }

    @Test
    public void failedDownloadIsReportedFinishedAndTriedAgainLater() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        SummarySH summaries = new SummarySH(ctx);
        summaries.open();
        // The summary's resources that are not yet on disk; the first one is followed through both
        // runs.
        ArrayList<Resource> missing = summaries.getNotDownloadedResources("MAT_S1");
        summaries.close();
        // A downloaded resource is stored under its id in the resources folder.
        File image = new File(Utils.getResourcesFolder(ctx), missing.get(0).getId());
        Finished finished = new Finished();
        EventBus.getDefault().register(finished);

        // offline, with the server gone: nothing stored, but the waiting screen is let go
        server.get().stop();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be put back for the second run.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network, so the device reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ThreadDownload.downloadResources(ctx, missing);
        // Even though the download failed, one finished event is posted.
        await(() -> finished.count == 1);
        assertFalse(image.exists());
        assertEquals(1, rows("resource", "id=? AND is_downloaded=0", image.getName()));

        // A new server on the same port the app's resource URLs point to.
        StubServer again = StubServer.start(8089);
        try {
            shadowOf(cm).setActiveNetworkInfo(online);
            ThreadDownload.downloadResources(ctx, missing);
            await(() -> finished.count == 2);
            assertTrue(image.exists());
            assertEquals(1, rows("resource", "id=? AND is_downloaded=1", image.getName()));
        } finally {
            again.stop();
            EventBus.getDefault().unregister(finished);
        }
    }

    /**
     * EventBus calls the public onEvent method of the registered object for each event of the
     * matching type.
     */
    public static class Finished {
        /**
         * volatile because the event may be delivered on another thread while await reads the
         * count on the test thread.
         */
        volatile int count;

        public void onEvent(ResourcesDnlFinishedEvent event) {
            count++;
        }
    }

    /** The question page the fragment loaded (question_<page>.html). */
    private String page(QuestionFragment q) throws Exception {
        // Returns the first type whose template is contained in the loaded HTML; if none matches,
        // the test fails.
        String data = shadowOf(q.webView).getLastLoadDataWithBaseURL().data;
        for (String page : new String[] {"mc", "tf", "ma", "da", "es", "or", "oa"})
            if (data.contains(new String(ctx.getAssets().open("www/question_" + page + ".html").readAllBytes(), "UTF-8")))
                return page;
        throw new AssertionError("no question page");
    }

    /** The texts of a question's answers, in the order saved. */
    private static List<String> texts(String questionId) throws Exception {
        // The shared database instance is opened here and closed again once the cursor has been
        // read.
        SQLiteDatabase db = DatabaseHelper.getInstance(TestSupport.app()).openDatabase();
        Cursor c = db.rawQuery("SELECT answer_json FROM question WHERE id=?", new String[] {questionId});
        c.moveToFirst();
        // answer_json is an array of objects, each with a "text" field.
        JSONArray answers = new JSONArray(c.getString(0));
        c.close();
        DatabaseHelper.getInstance(TestSupport.app()).closeDatabase();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < answers.length(); i++)
            texts.add(answers.getJSONObject(i).getString("text"));
        return texts;
    }
}
