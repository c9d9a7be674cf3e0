package pt.pelbelix.exames;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.jboss.aerogear.android.core.Callback;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.webservice.ExamResDnlTask;
import pt.pelbelix.exames.webservice.JacksonResult;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: a fresh database, the stand-in server, sign-in and pack loading through
 * the app's own requests, and running AsyncTasks to completion on Robolectric's paused looper.
 */
public class TestSupport {

    public static final String TESTER = "tester@app.example";
    public static final String TESTER_PASSWORD = "test-password";
    public static final String DEMO = "demo@publisher.example";
    public static final String DEMO_PASSWORD = "demo-password";

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * {@code @Rule public final TestSupport.Server server = new TestSupport.Server();} starts the
     * stand-in on 8089 (where server_url points) before each test and stops it after, on a
     * fresh database.
     */
    public static class Server extends ExternalResource {
        /**
         * Set in before(); null until the first test starts.
         */
        private StubServer server;

        public StubServer get() {
            return server;
        }

        @Override
        protected void before() throws Throwable {
            freshDatabase();
            // a new EventBus too: a main-thread delivery still queued when an earlier test ended
            // leaves the old one's poster waiting for a message that never comes
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // The field is static, so the target object is null. getDefault() then builds a new
            // bus.
            bus.set(null, null);
            // and AsyncTasks on a queue of their own, so a task an earlier test left running cannot hold them up
            ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
            // This port has to stay in step with server_url.
            server = StubServer.start(8089);
        }

        @Override
        protected void after() {
            server.stop();
            // Restores one hour (60 * 60 * 1000 = 3,600,000 ms) in case a test changed the
            // lifetime.
            StubServer.setTokenLifetime(60 * 60 * 1000);
        }
    }

    /**
     * The app context of this test, with DatabaseHelper's static singleton and open count cleared,
     * so the helpers open this test's own (new) database instead of one left by an earlier test.
     */
    public static Context freshDatabase() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field counter = DatabaseHelper.class.getDeclaredField("mOpenCounter");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(null)).set(0);
        return RuntimeEnvironment.getApplication();
    }

    /** Records what a request hands its handler. */
    public static class Recorder implements RequestTaskJackson.RequestableForString {
        public boolean done;
        public JacksonResult result;
        public Throwable error;

        @Override
        public void onDownloadStart(int taskId) {
        }

        @Override
        public void onDownloadedData(int taskId, JacksonResult result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onProgressUpdate(int taskId, String result) {
        }

        @Override
        public void onDownloadError(int taskId, Throwable cause) {
            error = cause;
            done = true;
        }
    }

    /** Executes the task built with a new Recorder as its handler and waits for its callback. */
    public static Recorder run(Function<Recorder, RequestTaskJackson> build) {
        Recorder r = new Recorder();
        // execute() only queues the task. The result comes back through the main looper, which
        // await keeps turning.
        build.apply(r).execute();
        await(() -> r.done);
        return r;
    }

    /** As run, for a task that must reach onDownloadedData with 200. */
    public static Recorder ok(Function<Recorder, RequestTaskJackson> build) {
        Recorder r = run(build);
        // Checked before the status, so a failed request reports onDownloadError instead of a
        // NullPointerException on result.
        assertNull("onDownloadError", r.error);
        assertEquals(200, r.result.getStatusCode());
        return r;
    }

    /** Idles the main looper until done, so background AsyncTask work can post its result. */
    public static void await(BooleanSupplier done) {
        // Limit of 30 s (30,000 ms). Each round idles the main looper, checks done, then sleeps 10
        // ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) {
                // On timeout, every thread's stack is printed one frame per line to show where the
                // wait is stuck.
                Thread.getAllStackTraces().forEach((t, st) -> System.out.println(t + "\n\tat " + Arrays.toString(st).replace(", ", "\n\tat ")));
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** How many opens of the shared database are not closed yet. */
    public static int openCount() throws Exception {
        // The same counter freshDatabase zeroes. 0 means every open has been matched by a close.
        Field counter = DatabaseHelper.class.getDeclaredField("mOpenCounter");
        counter.setAccessible(true);
        return ((AtomicInteger) counter.get(null)).get();
    }

    /** The fragment's view destroyed and made again while the fragment itself stays. */
    public static void recreateView(Fragment f) {
        FragmentManager fm = f.getFragmentManager();
        // commitNow applies each step at once, so the view has been rebuilt by the time this
        // returns. Detach destroys the view and attach makes it again, on the same fragment
        // instance.
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
    }

    public static String setting(String key) {
        // Each call opens and closes a helper of its own.
        SettingSQLiteHelper settings = new SettingSQLiteHelper(app());
        settings.open();
        String value = settings.getSettingValue(key);
        settings.close();
        return value;
    }

    public static void setSetting(String key, String value) {
        SettingSQLiteHelper settings = new SettingSQLiteHelper(app());
        settings.open();
        settings.setSetting(key, value);
        settings.close();
    }

    /** Number of rows of table matching where (may be null). */
    public static long rows(String table, String where, String... args) {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        SQLiteDatabase database = db.openDatabase();
        // A null where counts every row. args fill its ? marks in order.
        long n = DatabaseUtils.queryNumEntries(database, table, where, args);
        db.closeDatabase();
        return n;
    }

    /** An exercise session of user U1 in pack, as the history keeps it; returns its id. */
    public static int exercise(String pack, long createdOn, int correct, int done) {
        ExerciseHistorySH history = new ExerciseHistorySH(app());
        history.open();
        ExerciseHistory eh = new ExerciseHistory();
        eh.setUserId("U1");
        eh.setPackId(pack);
        eh.setCorrectAnswers(correct);
        eh.setDoneAnswers(done);
        // Stored as a decimal string, e.g. 1500 becomes "1500".
        eh.setCreatedOn("" + createdOn);
        int id = history.insert(eh);
        history.close();
        return id;
    }

    /** A finished exam of user U1 in PK_MAT, as the history keeps it. */
    public static void exam(String examId, long createdOn, int score) {
        ExamHistorySH history = new ExamHistorySH(app());
        history.open();
        ExamHistory eh = new ExamHistory();
        eh.setUserId("U1");
        eh.setPackId("PK_MAT");
        eh.setExamId(examId);
        eh.setScore(score);
        eh.setCreatedOn("" + createdOn);
        history.insert(eh);
        history.close();
    }

    /**
     * The sign-in of LoginActivity: the Keycloak dialog (AuthManager), keycloak_token, authz (114)
     * storing current_token, user data (101) storing the user, packs and logged_user, the user's
     * local state wiped, get state (110), set device (109).
     */
    public static void signIn(String username, String password) throws Exception {
        Context ctx = app();
        // Order matters because each step feeds the next. The token is stored before authz,
        // current_token is read only after authz stored it, and logged_user only after user data
        // set it.
        String keyCloakToken = keycloakToken(username, password);
        setSetting("keycloak_token", keyCloakToken);
        ok(r -> Requests.getAuthzRequest(ctx, r, keyCloakToken));
        String token = Utils.getToken(ctx);
        ok(r -> Requests.getUserDataRequest(ctx, r, token, null, null));
        PackSQLiteHelper packHelper = new PackSQLiteHelper(ctx);
        packHelper.open();
        packHelper.deleteUserState(setting("logged_user"));
        packHelper.close();
        // run, not ok: get state may answer without 200 (204 when nothing is stored), and the
        // sign-in goes on either way.
        run(r -> Requests.getState(ctx, r, token));
        // Robolectric's device has no ANDROID_ID of its own
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // Set-device body, e.g. {"device": <device id>, "name": <device name>}.
        String device = new JSONObject().put("device", Utils.getDeviceId(ctx)).put("name", Utils.getDeviceName(ctx)).toString();
        ok(r -> Requests.setDevice(ctx, r, token, device));
    }

    /** AuthManager's sign-in dialog, filled in and confirmed; returns the Keycloak access token. */
    public static String keycloakToken(String username, String password) {
        // A plain activity is enough to host the sign-in dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] token = new String[1];
        // Disconnected first, so every call starts from the same state.
        AuthManager.disconnect();
        AuthManager.connect(activity, new Callback<String>() {
            @Override
            public void onSuccess(String t) {
                token[0] = t;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError("sign-in failed: " + e.getMessage());
            }
        });
        fillSignInDialog(username, password);
        // The token arrives on a later looper turn, so await idles until onSuccess has set it.
        await(() -> token[0] != null);
        return token[0];
    }

    /** Fills AuthManager's sign-in dialog and confirms it. */
    public static void fillSignInDialog(String username, String password) {
        // The newest dialog is taken to be the sign-in one, so connect must already have shown it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        findEditTexts(dialog.getWindow().getDecorView(), fields);
        // Fields are in view-tree order: user name first, then password.
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void findEditTexts(View v, List<EditText> out) {
        // Depth-first in child order, so fields come out in layout order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findEditTexts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * What ChoosePackActivity and LoadingPackActivity do for a signed-in user: current_pack, then
     * questions page 1, official and model exams, summaries and the exam resources, each followed
     * by the pack update LoadingPackActivity makes on success.
     */
    public static void loadPack(String packId) {
        // Each request is checked for 200 before its version flag is set, following the app's
        // success path.
        Context ctx = app();
        setSetting("current_pack", packId);
        String token = Utils.getToken(ctx);
        PackSQLiteHelper packHelper = new PackSQLiteHelper(ctx);
        packHelper.open();
        ok(r -> Requests.getRandomQuestions(ctx, r, token, packId, 1));
        packHelper.setQuestionsLocalVersionEqualToServer(packId);
        packHelper.setQuestionsCurrentPage(packId, 1);
        ok(r -> Requests.getOfficialExams(ctx, r, token, packId));
        ok(r -> Requests.getModelExams(ctx, r, token, packId));
        packHelper.setExamsLocalVersionEqualToServer(packId);
        ok(r -> Requests.getSummaries(ctx, r, token, packId));
        packHelper.setSummariesLocalVersionEqualToServer(packId);
        // -1 until a callback fires. 0 means finished, and any other value is the error code.
        int[] outcome = {-1};
        new ExamResDnlTask(ctx, new ExamResDnlTask.ResourcesDownloadCallbacks() {
            public void onResourcesDownloadStart() {
            }

            public void onResourcesDownloadProgress(float progress) {
            }

            public void onResourcesDownloadFinished() {
                outcome[0] = 0;
            }

            public void onResourcesDownloadError(int errorCode) {
                outcome[0] = errorCode;
            }
        }, packId).execute();
        await(() -> outcome[0] != -1);
        // Fails showing the error code when the download reported one.
        assertEquals("exam resources", 0, outcome[0]);
        packHelper.setHasImages(packId, true);
        packHelper.close();
    }

    /** The drawer opened with the action-bar toggle and its row with this text tapped, as the user does. */
    public static void tapDrawerRow(MainActivity main, String text) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout_toggle_drawer).performClick();
        ListView items = (ListView) main.findViewById(R.id.lv_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // A fresh row is built for each position only to read its text, and the click is given
            // that row.
            View row = items.getAdapter().getView(i, null, items);
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            if (name != null && text.equals(name.getText().toString())) {
                // Idled afterward so the click's effects have run before returning.
                items.performItemClick(row, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row shows exactly this text.
        throw new AssertionError("no drawer row " + text);
    }
}
