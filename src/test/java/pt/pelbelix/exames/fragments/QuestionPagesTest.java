/*
 * Covers the question page's WebView and its JavaScript bridge, the resource viewer and the image
 * viewer, under Robolectric with the RecordingWebView shadow so that the javascript: URLs the app
 * loads can be read back. Before each test the user is signed in and PK_MAT is loaded.
 * openExerciseQuestion then inserts an exercise_history row directly and opens the question
 * fragment for one subject, keeping the session id and the MainActivity controller in fields.
 * closeMain takes that activity through its shutdown so its handlers do not stay on the shared bus
 * into the next test.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.ImageActivity;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.activities.ShowResourceActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.fragments.ExamsTest.RecordingWebView;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.webservice.Requests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.ok;
import static pt.pelbelix.exames.TestSupport.rows;

/** The question pages and their bridge (JSInterface), the resources screen and the image screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class QuestionPagesTest {

    /**
     * Rule around each test that keeps up the server that the sign-in, the pack load and the page
     * fetches reach.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Application context used by the SQLite helpers, the assets and the resources folder.
     */
    private final Context ctx = TestSupport.app();
    /**
     * Set only by openExerciseQuestion; tests that never open a question leave it null, which
     * closeMain checks.
     */
    private ActivityController<MainActivity> main;
    /**
     * Id returned by the insert, matched against exercise_history after an answer is verified.
     */
    private int session;

    @Before
    public void signedInWithPack() throws Exception {
        // Runs before every test, so each one starts signed in with PK_MAT stored.
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
    }

    /** Its question pages leave the (static) EventBus. */
    @After
    public void closeMain() {
        // Pause, stop and destroy in lifecycle order, so the activity's teardown callbacks run.
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void questionOpensWithItsPageDataAndBridge() throws Exception {
        WebView webView = openExerciseQuestion().webView;
        // The @Config shadow makes the extracted shadow a RecordingWebView, which keeps each
        // loaded URL in urls.
        RecordingWebView shadow = Shadow.extract(webView);

        assertTrue(shadow.getJavascriptInterface("JSInterface") instanceof JSInterface);
        ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
        // With this base URL, relative paths in the page's HTML resolve under the app's www
        // assets.
        assertEquals("file:///android_asset/www/", page.baseUrl);
        assertTrue(page.data.contains(asset("www/question_tf.html")));
        // the page has loaded: the question's data goes in, then runs once the DOM is ready
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        // urls keeps loads in order, so the first one is the script that defines LoadQuestion with
        // the question's data.
        String data = shadow.urls.get(0);
        assertTrue(data, data.startsWith("javascript:var LoadQuestion") && data.contains("Classifica as afirmações.")
                && data.contains("{\"text\":\"Um quadrado tem 4 lados.\",\"value\":\"verdadeiro\"}"));
        assertTrue(shadow.getLastLoadedUrl().contains("LoadQuestion();"));
    }

    @Test
    public void answerFromTheBridgeIsStoredOnVerify() throws Exception {
        QuestionFragment fragment = openExerciseQuestion();
        JSInterface bridge = (JSInterface) shadowOf(fragment.webView).getJavascriptInterface("JSInterface");

        // the page calls on a WebView thread, not the UI one
        Thread page = new Thread(() -> bridge.setLastUserAnswer("[\"true\",\"false\"]"));
        page.start();
        page.join();
        shadowOf(getMainLooper()).idle();
        // The button is found through the fragment's view rather than through its field.
        fragment.getView().findViewById(R.id.tv_verify_continue_btn).performClick();

        assertEquals(1, rows("question_answer", "question_id='MAT_Q2' AND correct_answers=1 AND questions_answered=1"));
        // The ? is bound to the session id, passed as a string.
        assertEquals(1, rows("exercise_history", "id=? AND correct_answers=1 AND done_answers=1", "" + session));
    }

    @Test
    public void resourcesOfEachKindOpenInShowResourceActivity() throws Exception {
        // the second page of questions (MAT_Q6 has text, image, audio, PDF and video) and their files
        ok(r -> Requests.getRandomQuestions(ctx, r, Utils.getToken(ctx), "PK_MAT", 2));
        new ThreadDownload(ctx).start();

        // The "id" extra names the question whose resources the screen shows.
        Intent intent = new Intent(ctx, ShowResourceActivity.class).putExtra("id", "MAT_Q6");
        ActivityController<ShowResourceActivity> controller = Robolectric.buildActivity(ShowResourceActivity.class, intent).setup();
        ShowResourceActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        RecordingWebView shadow = Shadow.extract(webView);

        assertTrue(shadow.getJavascriptInterface("JSInterface") instanceof JSInterface);
        String html = shadow.getLastLoadDataWithBaseURL().data;
        File folder = Utils.getResourcesFolder(ctx);
        // The expected call holds the PDF's file bytes in Base64, just as the page passes them to
        // LoadPDF.
        String pdf = new String(Base64.encodeBase64(Files.readAllBytes(new File(folder, "PDF1").toPath())));
        // One part for each resource kind: text, image, audio, PDF, and the loading note shown in
        // place of the videos.
        for (String part : new String[] {"Reduz as frações ao mesmo denominador.", "<img src='" + folder + "/IMG3'>",
                "play(\"" + folder + "/AUD2\")", "LoadPDF('canvasPDF1', '" + pdf + "')", "A carregar vídeos..."})
            assertTrue(part, html.contains(part));
        // the video players are asked for once the page has loaded
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        // Polls because the players' script is recorded some time after the progress callback.
        await(() -> shadow.urls.size() > 0);
        assertTrue(shadow.urls.get(0), shadow.urls.get(0).startsWith("javascript:appendKalturaVideos(")
                && shadow.urls.get(0).contains("<video controls") && shadow.urls.get(0).contains("0_video1"));
        // left and come back to, the page runs again
        controller.pause().resume();
        // Pausing and resuming the activity must be passed on to the WebView.
        assertTrue(shadow.wasOnPauseCalled() && shadow.wasOnResumeCalled());
    }

    @Test
    public void tappedImageOpensInImageActivity() throws Exception {
        QuestionFragment fragment = openExerciseQuestion();
        JSInterface bridge = (JSInterface) shadowOf(fragment.webView).getJavascriptInterface("JSInterface");
        // An image path under the resources folder, as a page would report it.
        String path = Utils.getResourcesFolder(ctx) + "/IMG2";

        bridge.imageClicked(path);
        shadowOf(getMainLooper()).idle();

        // getNextStartedActivity returns the intent the activity started, and it must target
        // ImageActivity.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        // Built with that same intent, the screen must load the image file into its ImageView.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, started).setup().get();
        assertNotNull(((ImageView) image.findViewById(R.id.iv_image)).getDrawable());
    }

    /**
     * An exercise session on "Triângulos" as ExerciseBuildFragment starts it; of the first
     * page only MAT_Q2 (true/false, its image fetched with the exam resources) is in it.
     */
    private QuestionFragment openExerciseQuestion() {
        // Kept in the field so closeMain can tear this activity down.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ExerciseHistorySH history = new ExerciseHistorySH(ctx);
        history.open();
        ExerciseHistory eh = new ExerciseHistory();
        eh.setPackId("PK_MAT");
        eh.setUserId(TestSupport.setting("logged_user"));
        // createdon is stored in seconds.
        eh.setCreatedOn(Utils.getTimestampInSeconds(Utils.getCurrentTime()));
        session = history.insert(eh);
        history.close();
        // The session covers one subject id; session links the answers to the row inserted just
        // above.
        UtilNavigation.startQuestionFragForExercises(main.get(), new ArrayList<>(Collections.singletonList("SUB_MAT_3")), session);
        shadowOf(getMainLooper()).idle();
        return (QuestionFragment) main.get().getSupportFragmentManager().findFragmentByTag("QuestionFragment");
    }

    /**
     * path is relative to the assets root, for example "www/question_tf.html".
     */
    private String asset(String path) throws Exception {
        return new String(ctx.getAssets().open(path).readAllBytes(), "UTF-8");
    }
}
