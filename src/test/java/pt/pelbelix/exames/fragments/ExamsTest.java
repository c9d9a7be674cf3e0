/*
 * Tests the exam flows end to end under Robolectric, and holds the static helpers and WebView
 * shadow that ExamRulesTest imports. The helpers drive MainActivity as a user would: start()
 * builds a fresh activity, examsFromDashboard and click open list rows, and page moves the
 * ViewPager and finds the QuestionFragment for a question. answer() calls that page's JSInterface
 * the way its JavaScript would. Dialogs are read from Robolectric's latest-dialog record, and
 * stored state is read through the SQLite helpers and TestSupport.rows. The static main controller
 * is shared between helpers: signInWithPack clears it, and start() destroys the previous activity
 * before building one.
 */
package pt.pelbelix.exames.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionSH;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.webservice.Requests;
import pt.pelbelix.exames.utils.Utils;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.rows;

/**
 * The exam jobs, signed in with PK_MAT loaded, through MainActivity as the user goes: the list,
 * taking an exam, the result, self-evaluation and review. Answers are handed in as the question
 * pages do, through JSInterface.setLastUserAnswer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExamsTest.RecordingWebView.class)
public class ExamsTest {

    /**
     * Exam names exactly as the list shows them; click() finds rows by these texts.
     */
    static final String OFFICIAL = "Exame Nacional 2014 - 1.ª Fase", MODEL = "Exame Modelo 1";

    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void examsListShowsBothKindsAndFinishedScores() throws Exception {
        signInWithPack("PK_MAT");
        // A closed progress row with score 120, which the list shows as 12 of 20.
        progress("MAT_E1", 120, "" + (System.currentTimeMillis() / 1000), false);
        MainActivity act = start();

        Fragment list = examsFromDashboard(act);
        // Positions 0 and 2 are section headers, so the exams sit at 1 and 3.
        assertEquals(asList("Provas Oficiais", OFFICIAL, "Provas Modelo", MODEL), names(list));
        View official = row(list, 1), model = row(list, 3);
        assertEquals("12", text(official, R.id.tv_score));
        assertEquals("20", text(official, R.id.tv_total_score));
        // A finished exam gets the eye icon for review; the unfinished model exam hides its score.
        assertEquals(View.VISIBLE, official.findViewById(R.id.iv_eye).getVisibility());
        assertEquals(View.GONE, model.findViewById(R.id.tv_score).getVisibility());
        // Only one exam is finished, so the average is its own 120, shown as 12.
        assertEquals("12", text(list.getView(), R.id.tv_avg_score));

        // The drawer entry replaces the content with a new ExamsFragment instead of reusing the
        // dashboard one.
        TestSupport.tapDrawerRow(act, "PROVAS");
        Fragment again = top(act);
        assertTrue(again instanceof ExamsFragment && again != list);
        assertEquals(4, names(again).size());

        // a finished exam is taken again only after confirming that its result goes
        click(again, OFFICIAL);
        confirm();
        assertTrue(top(act) instanceof ExamProgressFragment);
        // Confirming reopens the exam and resets the stored score to -1, the value for an exam
        // being answered.
        assertEquals(-1, progress("MAT_E1").getScore());
    }

    @Test
    public void takingAnExamStoresAnswersAndDoubtsAndCannotBeLeftUnfinished() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        Fragment exam = openExam(act, OFFICIAL);
        TextView clock = (TextView) exam.getView().findViewById(R.id.tv_chronometer);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // A fresh clock counts down from the 2:30:00 limit, so it shows the limit or a few seconds
        // less.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("02:(30:00|29:5\\d)"));
        assertTrue(progress("MAT_E1").isOpen());

        answer(exam, 1, "[\"true\",\"false\"]");
        // The answer is written to exam_answer as soon as the page hands it in, with the JSON
        // unchanged.
        assertEquals(1, rows("exam_answer", "question_id='MAT_E1_Q2' AND answer_json=?", "[\"true\",\"false\"]"));
        // In the status bar, blue marks an answered question and gray an unanswered one.
        assertEquals(color(R.color.peindicator_blue), status(exam, 1));
        assertEquals(color(R.color.peindicator_gray), status(exam, 2));

        exam.getView().findViewById(R.id.iv_mark_doubt_btn).performClick();
        assertEquals(1, rows("exam_answer", "question_id='MAT_E1_Q2' AND is_marked_as_doubt=1"));
        assertEquals(color(R.color.peindicator_yellow), status(exam, 1));

        // Back and the drawer toggle both ask to hand the open exam in
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog ask = dialog();
        assertTrue(message().startsWith("Não respondeste a todas"));
        // The negative button closes the dialog without handing in, so the exam stays on screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        toggle(act);
        // The drawer toggle raises a new dialog of its own, and the exam fragment is still the
        // current screen.
        assertTrue(dialog() != ask && dialog().isShowing());
        assertTrue(top(act) == exam);
    }

    @Test
    public void finishingShowsTheResultWritesHistoryAndUploadsTheState() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        Fragment exam = openExam(act, MODEL);
        answer(exam, 0, "[\"a\",\"b\"]");
        answer(exam, 1, "[\"9\"]");
        answer(exam, 2, inOrder("MAT_E2_Q3"));
        Fragment result = finish(act, exam);

        assertTrue(result instanceof ExamResultFragment);
        assertEquals("13", text(result.getView(), R.id.tv_score));
        assertEquals("/20", text(result.getView(), R.id.tv_total_score));
        assertEquals(asList("1 TEMAS A REVER:", "Equações", ""), subjects(result));
        // A stored 130 is what the result screen shows as 13 out of 20.
        assertEquals(1, rows("exam_history", "exam_id='MAT_E2' AND score=130"));
        assertFalse(progress("MAT_E2").isOpen());
        // The state upload runs in the background; once its md5 setting is stored, a getState
        // request to the server must succeed.
        TestSupport.await(() -> TestSupport.setting("user_state_md5") != null);
        TestSupport.ok(r -> Requests.getState(TestSupport.app(), r, Utils.getToken(TestSupport.app())));

        // the header row does nothing; a subject row opens the summaries
        ListView subjects = (ListView) result.getView().findViewById(R.id.lv_subjects_to_review);
        // Position 0 is the header row with the subject count, and clicking it changes nothing.
        subjects.performItemClick(null, 0, 0);
        idle();
        assertTrue(top(act) == result);
        subjects.performItemClick(null, 1, 1);
        idle();
        assertTrue(top(act) instanceof SummariesFragment);
    }

    @Test
    public void openAnswersAreSelfEvaluatedBeforeTheResult() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        Fragment exam = openExam(act, OFFICIAL);
        answer(exam, 0, "[\"1\"]");
        answer(exam, 1, "[\"true\",\"false\"]");
        answer(exam, 2, "[\"2\",\"4\"]");
        answer(exam, 3, "{\"answer\":\"comprimento vezes largura\",\"topics\":[0,0,0]}");
        // With an open answer, handing in leads to a second ExamProgressFragment holding only that
        // question for self-evaluation, not to the result.
        Fragment selfEval = finish(act, exam);

        assertTrue(selfEval instanceof ExamProgressFragment && selfEval != exam);
        assertEquals(1, ((ViewPager) selfEval.getView().findViewById(R.id.pager)).getAdapter().getCount());
        // 150 is stored before self-evaluation; marking all three topics adds the remaining 50,
        // giving 200, shown as 20.
        assertEquals(150, progress("MAT_E1").getScore());
        assertTrue(loaded(selfEval, 0).contains("question.drawSelfEvaluation();"));

        // Topics [1,1,1] mark every criterion of the open answer as met.
        answer(selfEval, 0, "{\"answer\":\"comprimento vezes largura\",\"topics\":[1,1,1]}");
        selfEval.getView().findViewById(R.id.ll_finish_exam_btn).performClick();
        idle();
        assertEquals("Tens a certeza que queres terminar a autoavaliação?", message());
        confirm();

        Fragment result = top(act);
        assertTrue(result instanceof ExamResultFragment);
        assertEquals("20", text(result.getView(), R.id.tv_score));
        assertEquals(1, rows("exam_answer", "question_id='MAT_E1_Q4' AND is_correct=1"));
        assertEquals(1, rows("exam_history", "exam_id='MAT_E1' AND score=200"));
        assertFalse(progress("MAT_E1").isOpen());
    }

    @Test
    public void aFinishedExamIsReviewedWithItsCorrectionAndVideos() throws Exception {
        signInWithPack("PK_MAT");
        MainActivity act = start();
        Fragment exam = openExam(act, MODEL);
        answer(exam, 0, "[\"a\",\"b\"]");
        answer(exam, 1, "[\"9\"]");
        Fragment result = finish(act, exam);
        result.getView().findViewById(R.id.tv_new_exam_btn).performClick();
        idle();
        Fragment list = top(act);
        // Two answers of the model exam give a score shown as 7; the row's eye icon opens the exam
        // in review mode.
        assertEquals("7", text(row(list, 3), R.id.tv_score));
        row(list, 3).findViewById(R.id.iv_eye).performClick();
        idle();

        Fragment review = top(act);
        assertTrue(review.getArguments().getBoolean("review_mode"));
        // In review, green marks a right answer and red a wrong one.
        assertEquals(color(R.color.peindicator_green), status(review, 0));
        assertEquals(color(R.color.peindicator_red), status(review, 1));
        // Review hides the doubt and finish buttons, so nothing can be changed.
        assertEquals(View.GONE, review.getView().findViewById(R.id.iv_mark_doubt_btn).getVisibility());
        assertEquals(View.GONE, review.getView().findViewById(R.id.ll_finish_exam_btn).getVisibility());
        // Each review page gets the user's answer and then the call that shows the correction.
        assertTrue(loaded(review, 0).contains("question.setUserAnswer([\"a\",\"b\"]);question.resolve();"));
        // The videos are added after a delay, so the looper is moved on 500 ms and the test then
        // polls for the call that appends them.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView page = webView(review, 0);
        TestSupport.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:appendKalturaVideos("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("0_video1"));
    }

    @Test
    public void anExamWhoseViewIsMadeAgainGoesOn() throws Exception {
        signInWithPack("PK_MAT");
        Fragment exam = openExam(start(), OFFICIAL);
        // The fragment's view is torn down and built again, and answers must still reach the
        // rebuilt pages.
        TestSupport.recreateView(exam);
        idle();
        answer(exam, 1, "[\"true\",\"false\"]");
        assertEquals(color(R.color.peindicator_blue), status(exam, 1));
    }

    // ---- helpers, shared with ExamRulesTest

    /** Records every loadUrl of the question pages (ShadowWebView keeps only the last one). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL given to this WebView, in load order; loaded() joins them.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before the super call, which still keeps the last URL as ShadowWebView
            // does.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Signs in as the tester and loads the pack. It clears the shared controller so that start()
     * does not pause an activity left over from an earlier test.
     */
    static void signInWithPack(String packId) throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack(packId);
        main = null;
    }

    /**
     * Controller of the current MainActivity. It is static, so it outlives a test unless
     * signInWithPack clears it.
     */
    static ActivityController<MainActivity> main;

    /** MainActivity started anew (the previous one, if any, destroyed), as when the app is opened. */
    static MainActivity start() {
        // The old activity goes through pause, stop and destroy in lifecycle order, so only one
        // MainActivity is live.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets work posted during startup run, such as fragment commits and the open-exam dialog.
        idle();
        return main.get();
    }

    /**
     * Work queued on the main looper does not run until it is idled, so helpers call this after
     * clicks that commit fragments or post work.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static Fragment top(MainActivity act) {
        // Whatever fragment content_frame holds is treated as the current screen.
        return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Fragment examsFromDashboard(MainActivity act) {
        act.findViewById(R.id.ll_exams).performClick();
        idle();
        return top(act);
    }

    static Fragment openExam(MainActivity act, String name) {
        click(examsFromDashboard(act), name);
        return top(act);
    }

    static void toggle(MainActivity act) {
        act.getSupportActionBar().getCustomView().findViewById(R.id.layout_toggle_drawer).performClick();
        idle();
    }

    static List<String> names(Fragment list) {
        ListView lv = (ListView) list.getView().findViewById(R.id.lv_exams);
        List<String> names = new ArrayList<>();
        // Each row is made fresh through the adapter, so the names are read without needing a
        // layout pass.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(text(row(list, i), R.id.tv_name));
        return names;
    }

    static View row(Fragment list, int i) {
        ListView lv = (ListView) list.getView().findViewById(R.id.lv_exams);
        // A null convertView makes the adapter build a new row view on each call.
        return lv.getAdapter().getView(i, null, lv);
    }

    static void click(Fragment list, String name) {
        // A name that is not in the list gives -1, so callers must pass a name that names()
        // returns.
        int i = names(list).indexOf(name);
        ((ListView) list.getView().findViewById(R.id.lv_exams)).performItemClick(null, i, i);
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The most recent dialog Robolectric recorded, cast to the support AlertDialog the app
        // shows.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        // The dialog body is read from the standard android.R.id.message view in its window.
        return text(dialog().getWindow().getDecorView(), android.R.id.message);
    }

    static void confirm() {
        // The positive button accepts the question shown, such as handing in or ending the
        // self-evaluation; idling lets the next screen commit.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static QuestionFragment page(Fragment exam, int i) {
        ((ViewPager) exam.getView().findViewById(R.id.pager)).setCurrentItem(i);
        idle();
        for (Fragment f : exam.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("positionInSlider") == i + 1) return (QuestionFragment) f;
        throw new AssertionError("no page " + i);
    }

    static WebView webView(Fragment exam, int i) {
        return (WebView) page(exam, i).getView().findViewById(R.id.webView);
    }

    /** The page of question i, on the current screen, hands in an answer. */
    static void answer(Fragment exam, int i, String json) {
        ((JSInterface) shadowOf(webView(exam, i)).getJavascriptInterface("JSInterface")).setLastUserAnswer(json);
        // Idled so that work the page queues on the main thread runs before the caller reads the
        // database or the colours.
        idle();
    }

    /** What page i is told to run once loaded (the WebView reports progress 100). */
    static String loaded(Fragment exam, int i) {
        // Only works with the RecordingWebView shadow configured on the test class.
        WebView wv = webView(exam, i);
        RecordingWebView shadow = (RecordingWebView) shadowOf(wv);
        // Telling the chrome client that loading reached 100 makes the fragment send its on-load
        // scripts, which the shadow records.
        shadow.getWebChromeClient().onProgressChanged(wv, 100);
        return String.join("\n", shadow.urls);
    }

    /** Goes to the last page, hands the exam in and returns the screen that follows. */
    static Fragment finish(MainActivity act, Fragment exam) {
        ViewPager pager = (ViewPager) exam.getView().findViewById(R.id.pager);
        // The finish button is used from the last page, whose index is count - 1.
        page(exam, pager.getAdapter().getCount() - 1);
        exam.getView().findViewById(R.id.ll_finish_exam_btn).performClick();
        idle();
        // Accepts the hand-in confirmation; the returned fragment is the result or the
        // self-evaluation screen.
        confirm();
        return top(act);
    }

    /** The right answer to ordering question id: the place of each item, in the order shown. */
    static String inOrder(String questionId) throws Exception {
        QuestionSH questions = new QuestionSH(TestSupport.app());
        questions.open();
        // The stored answer is an array of objects whose value field gives each item's place.
        JSONArray items = new JSONArray(questions.getQuestion(questionId).getAnswerJson());
        questions.close();
        JSONArray places = new JSONArray();
        for (int i = 0; i < items.length(); i++) places.put(items.getJSONObject(i).getString("value"));
        return places.toString();
    }

    static int status(Fragment exam, int i) {
        ViewGroup bar = (ViewGroup) exam.getView().findViewById(R.id.ll_contents);
        // Each child of ll_contents is one question's status mark, and its GradientDrawable fill
        // colour is read.
        return ((GradientDrawable) bar.getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    static int color(int id) {
        // Resolves a colour resource so it can be compared with status().
        return TestSupport.app().getResources().getColor(id);
    }

    static List<String> subjects(Fragment result) {
        ListView lv = (ListView) result.getView().findViewById(R.id.lv_subjects_to_review);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView t = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_title);
            // Rows without tv_title give "" so positions in the list stay aligned with the
            // adapter.
            titles.add(t == null ? "" : t.getText().toString());
        }
        return titles;
    }

    static void sql(String sql, Object... args) {
        DatabaseHelper db = DatabaseHelper.getInstance(TestSupport.app());
        // Each openDatabase is matched by closeDatabase on the shared helper.
        db.openDatabase().execSQL(sql, args);
        db.closeDatabase();
    }

    static ExamProgress progress(String examId) {
        ExamProgressSH helper = new ExamProgressSH(TestSupport.app());
        helper.open();
        // Looked up for user U1, the same id the stored answers use, in the pack held by the
        // current_pack setting.
        ExamProgress p = helper.get("U1", examId, TestSupport.setting("current_pack"));
        helper.close();
        return p;
    }

    /** Stores exam progress as ExamProgressFragment does (score -1 while answering). */
    static void progress(String examId, int score, String startDate, boolean open) {
        // startDate is a string of epoch seconds, as the callers build it.
        ExamProgress p = new ExamProgress("U1", examId, TestSupport.setting("current_pack"), score, startDate, 0);
        // The open flag marks an exam still being answered, which makes the app offer to continue
        // it at start.
        p.setOpen(open);
        ExamProgressSH helper = new ExamProgressSH(TestSupport.app());
        helper.open();
        // insertOrUpdate lets a test overwrite the row of an exam it already stored.
        helper.insertOrUpdate(p);
        helper.close();
    }
}
