/*
 * Runs one exercise session end to end under Robolectric: the dashboard's exercises button opens
 * the builder, one topic is picked, and the question page's JavaScript bridge is called directly
 * to give an answer. Verifying writes rows that the test reads back with TestSupport.rows. After
 * the first answer the app fetches a second page of questions and their files in the background,
 * so the test polls database counts and the download thread's flag before it continues. The
 * drawer's exercises entry then opens a score dialog, and its counts must include the answered
 * question.
 */
package pt.pelbelix.exames.fragments;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.models.ExerciseBuildRow;
import pt.pelbelix.exames.threads.ThreadDownload;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.rows;

/** An exercise session: built from the dashboard, answered through the question page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {

    /**
     * Rule around each test that keeps up the server that the sign-in, the pack load and the later
     * page fetch reach.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void sessionIsBuiltAnsweredAndRefilledFromTheServer() throws Exception {
        // The sign-in and the pack come before the activity is built, so the dashboard has
        // PK_MAT's data when it is set up.
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.ll_exercises).performClick();
        // Runs the work posted to the main looper so the builder screen and its dialog exist
        // before they are used.
        shadowOf(getMainLooper()).idle();
        // The dialog shown when the builder opens is dismissed so the topic list underneath can
        // take clicks.
        ShadowDialog.getLatestDialog().dismiss();
        // Álgebra, Equações, Geometria, Figuras planas, Triângulos: only "Triângulos" chosen
        ListView topics = (ListView) main.findViewById(R.id.lv_topics);
        // One list holds categories and subjects together: the five names in the comment above.
        assertEquals(5, topics.getAdapter().getCount());
        // The row is found by its name rather than by a fixed index.
        int t = 0;
        while (!"Triângulos".equals(((ExerciseBuildRow) topics.getAdapter().getItem(t)).getName())) t++;
        // performItemClick needs a row view, so one is built from the adapter; t is passed as both
        // position and id.
        topics.performItemClick(topics.getAdapter().getView(t, null, topics), t, t);
        main.findViewById(R.id.tv_start_exerc_btn).performClick();
        shadowOf(getMainLooper()).idle();

        // its only exercise question on page 1 (true/false), answered right and graded here
        QuestionFragment question = question(main);
        // The object registered under "JSInterface" is the one the page's script calls, so calling
        // it here does what the page would do.
        JSInterface page = (JSInterface) shadowOf(question.webView).getJavascriptInterface("JSInterface");
        // One string per statement, in the order the statements are shown.
        page.setLastUserAnswer("[\"true\",\"false\"]");
        // This first click verifies: the answer is graded and stored, and the same button turns
        // into "Continuar".
        question.tvVerifyContinueBtn.performClick();
        assertEquals("Continuar", question.tvVerifyContinueBtn.getText().toString());
        // Allows up to 2 whole seconds between the session's createdon and this check.
        String now = "abs(createdon - " + System.currentTimeMillis() / 1000 + ") <= 2";
        // is_ended=0: after one answer the session is still open.
        assertEquals(1, rows("exercise_history", "correct_answers=1 AND done_answers=1 AND is_ended=0 AND " + now));
        assertEquals(1, rows("question_answer", "question_id='MAT_Q2' AND correct_answers=1"));

        // all of it seen: page 2 comes and its files are fetched; the next question is a new one
        await(() -> rows("question", "appears_in_questions=1") == 7);
        // Also waits for the downloader to finish, so the next question's audio is on disk before
        // it is shown.
        await(() -> rows("resource", "id='AUD1' AND is_downloaded=1") == 1 && !ThreadDownload.isMainDownloadThreadRunning);
        // The second click on the same button continues to the next question.
        question.tvVerifyContinueBtn.performClick();
        shadowOf(getMainLooper()).idle();
        QuestionFragment next = question(main);
        // of page 2's "Triângulos": the blanks one (its audio now here) or the open-answer one
        String shown = shadowOf(next.webView).getLastLoadDataWithBaseURL().data;
        // The loaded HTML embeds the whole template of the page type, so matching the asset's text
        // tells which type was chosen.
        assertTrue(shown.contains(asset("question_es.html")) || shown.contains(asset("question_oa.html")));
        // The counters carry over to the new question: 1 right, 2 given.
        assertEquals("1", next.tvRightAns.getText().toString());
        assertEquals("2", next.tvGivenAns.getText().toString());

        // the score dialog of a new session counts it
        TestSupport.tapDrawerRow(main, "EXERCÍCIOS");
        AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1", count(score, R.id.layout_correct_answers));
        assertEquals("1", count(score, R.id.layout_given_answers));
    }

    /**
     * Null when no fragment with this tag has been committed.
     */
    private static QuestionFragment question(MainActivity main) {
        return (QuestionFragment) main.getSupportFragmentManager().findFragmentByTag("QuestionFragment");
    }

    /**
     * The asset is read as UTF-8 so it can be matched as text inside the HTML the WebView was
     * given.
     */
    private static String asset(String page) throws Exception {
        return new String(TestSupport.app().getAssets().open("www/" + page).readAllBytes(), "UTF-8");
    }

    /**
     * Each count block is a layout that holds its own tv_number_of_answers.
     */
    private static String count(AlertDialog dialog, int layout) {
        return ((TextView) dialog.findViewById(layout).findViewById(R.id.tv_number_of_answers)).getText().toString();
    }
}
