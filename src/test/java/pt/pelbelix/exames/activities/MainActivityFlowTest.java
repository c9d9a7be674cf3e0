/*
 * Drives MainActivity under Robolectric against the HTTP server started by the Server rule. Most
 * tests sign in and load a pack through TestSupport. They then build LoginActivity,
 * LoadingPackActivity and MainActivity in turn, passing the intent SignInFlowTest.next returns for
 * each expected class. The drawer tests open the drawer with the action-bar toggle and click rows
 * by their visible text. Other tests cover logout, a remote logout after another device is
 * registered, token renewal during loading, and timer threads left behind. The @After step stops
 * download threads so they cannot reach the next test's fresh database.
 */
package pt.pelbelix.exames.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.eventbus.StopDownloadThreadsEvent;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.UserStateSync;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.webservice.Requests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.ok;
import static pt.pelbelix.exames.TestSupport.rows;
import static pt.pelbelix.exames.TestSupport.run;
import static pt.pelbelix.exames.TestSupport.setting;
import static pt.pelbelix.exames.activities.SignInFlowTest.next;

/** The jobs of the dashboard screen and its drawer, for a signed-in user with a loaded pack. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** LoadingPackActivity leaves ThreadDownload running behind the dashboard: stopped so it cannot reach into the next test. */
    @After
    public void stopDownloads() {
        // await idles the main looper until the isMainDownloadThreadRunning flag is false. If that
        // takes more than 30 seconds, it prints every thread's stack and fails.
        EventBus.getDefault().post(new StopDownloadThreadsEvent());
        await(() -> !ThreadDownload.isMainDownloadThreadRunning);
    }

    private final Context ctx = TestSupport.app();

    /** A returning user: the launcher goes through LoadingPackActivity to the dashboard. */
    private MainActivity dashboard() throws Exception {
        // The order matters. signIn stores the user and token, and loadPack fills PK_MAT, so
        // LoginActivity, having a user and a current pack, goes on to LoadingPackActivity, and
        // that activity's setup leads to MainActivity.
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(LoadingPackActivity.class, next(LoadingPackActivity.class)).setup();
        return Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString();
    }

    private static void toggleDrawer(MainActivity main) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout_toggle_drawer).performClick();
    }

    /** Position of the drawer row showing text, or -1. */
    private static int drawerRow(MainActivity main, String text) {
        // Each row is built fresh from the adapter with no convert view, only to read its tv_name
        // text, and rows without that TextView are skipped. The first match wins, so among
        // duplicate texts the lowest position is returned.
        ListView items = (ListView) main.findViewById(R.id.lv_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            TextView tv = (TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.tv_name);
            if (tv != null && text.equals(tv.getText().toString())) return i;
        }
        return -1;
    }

    private static boolean hasDrawerRow(MainActivity main, String text) {
        return drawerRow(main, text) >= 0;
    }

    private static void clickDrawerRow(MainActivity main, String text) {
        int i = drawerRow(main, text);
        assertTrue("no drawer row " + text, i >= 0);
        ((ListView) main.findViewById(R.id.lv_items)).performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerOpensAndClosesFromTheActionBarToggle() throws Exception {
        MainActivity main = dashboard();
        // The sliding menu starts GONE and each toggle click flips its visibility, so two clicks
        // bring it back to GONE.
        assertEquals(View.GONE, main.getSlidingMenu().getVisibility());
        toggleDrawer(main);
        assertEquals(View.VISIBLE, main.getSlidingMenu().getVisibility());
        toggleDrawer(main);
        assertEquals(View.GONE, main.getSlidingMenu().getVisibility());
    }

    @Test
    public void drawerIsBuiltWhenTheLoggedUserHasNoStoredRow() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(LoadingPackActivity.class, next(LoadingPackActivity.class)).setup();
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // Every user row is deleted after loading and before MainActivity is built. The
        // logged_user setting then names no stored user, yet the drawer must still list HISTÓRICO
        // and SAIR.
        db.openDatabase().delete("user", null, null);
        db.closeDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        toggleDrawer(main);
        assertTrue(hasDrawerRow(main, "HISTÓRICO"));
        assertTrue(hasDrawerRow(main, "SAIR"));
    }

    @Test
    public void switchPackFromTheDrawer() throws Exception {
        MainActivity main = dashboard();
        toggleDrawer(main);
        // The first click on the current pack row opens the pack list, which is where the
        // PORTUGUÊS row comes from.
        clickDrawerRow(main, "MATEMÁTICA A");
        clickDrawerRow(main, "PORTUGUÊS");

        // Picking the other pack stores PK_POR as current_pack and finishes the dashboard. The
        // next loading and dashboard must then show that pack's title.
        assertEquals("PK_POR", setting("current_pack"));
        assertTrue(main.isFinishing());
        Robolectric.buildActivity(LoadingPackActivity.class, next(LoadingPackActivity.class)).setup();
        MainActivity other = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        assertEquals("Português", title(other));
    }

    @Test
    public void currentPackRowOpensThePackFolderAndClosesItBackToTheDashboard() throws Exception {
        MainActivity main = dashboard();
        toggleDrawer(main);
        clickDrawerRow(main, "MATEMÁTICA A");
        assertTrue(hasDrawerRow(main, "PORTUGUÊS"));
        assertEquals(View.VISIBLE, main.getSlidingMenu().getVisibility());

        // A second click on the current pack row closes the pack list and the drawer, and leaves
        // DashboardFragment in place.
        clickDrawerRow(main, "MATEMÁTICA A");
        assertFalse(hasDrawerRow(main, "PORTUGUÊS"));
        assertEquals(View.GONE, main.getSlidingMenu().getVisibility());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DashboardFragment"));
    }

    @Test
    public void logoutUploadsTheStateClearsSettingsAndReturnsToLogin() throws Exception {
        MainActivity main = dashboard();
        // The token is read before logout, because logout clears current_token. It is used
        // afterwards to ask the server for the state that logout uploaded.
        String token = Utils.getToken(ctx);
        toggleDrawer(main);
        clickDrawerRow(main, "SAIR");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The confirmed dialog leads to LogoutActivity, which in turn must start LoginActivity.
        // Both are built from their recorded intents.
        Robolectric.buildActivity(LogoutActivity.class, next(LogoutActivity.class)).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        assertNull(setting("logged_user"));
        assertNull(setting("current_token"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_enter).getVisibility());
        // the server now holds this device's state
        assertEquals(200, run(r -> Requests.getState(ctx, r, token)).result.getStatusCode());
    }

    @Test
    public void remoteLogoutWhenAnotherDeviceSignsIn() throws Exception {
        MainActivity main = dashboard();
        // Registering another device id with this user's token is what the sync below must notice.
        String other = new JSONObject().put("device", "other-device").put("name", "Tablet da Ana").toString();
        ok(r -> Requests.setDevice(ctx, r, Utils.getToken(ctx), other));

        // the sync that runs after each exam result
        UserStateSync.startSyncOnNewThread(ctx);
        // The login activity is built from the intent the sync's remote logout starts. The
        // dashboard must then be finishing, logged_user must be gone, and the dialog must name the
        // other device.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        assertTrue(main.isFinishing());
        assertNull(setting("logged_user"));
        // the login screen stays, telling why
        assertFalse(login.isFinishing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("noutro dispositivo com o nome 'Tablet da Ana'"));
    }

    @Test
    public void forbiddenDuringLoadingRefreshesTheTokenAndLoadingGoesOn() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.setSetting("current_pack", "PK_MAT");
        String token = Utils.getToken(ctx);
        // After expireTokens, the test still requires the stored token to change and the questions
        // and summaries to be downloaded. That means loading must get a new token and then go on
        // with its requests.
        server.get().expireTokens();

        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(LoadingPackActivity.class, next(LoadingPackActivity.class)).setup();
        next(MainActivity.class);
        assertNotEquals(token, Utils.getToken(ctx));
        assertEquals(4, rows("question", "appears_in_questions=1"));
        assertEquals(2, rows("summary", null));
    }

    @Test
    public void loadingThatEndsWithoutTheResourcesPartLeavesNoTimerBehind() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        // newer summaries on the server; the images are already here
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // loadPack has already marked the images present, so lowering only the summaries version
        // leaves this loading with the summaries to refresh and not the resources part.
        db.openDatabase().execSQL("UPDATE pack SET summaries_version=0 WHERE id='PK_MAT'");
        db.closeDatabase();
        // The threads alive now form the baseline: only Timer- threads created after this point
        // count as left behind.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        // The controller is kept so that the activity can be paused, stopped and destroyed once
        // MainActivity has been started.
        ActivityController<LoadingPackActivity> loading = Robolectric.buildActivity(LoadingPackActivity.class, LoadingPackActivity.getIntent(ctx, false)).setup();
        next(MainActivity.class);
        loading.pause().stop().destroy();
        // java.util.Timer names its threads Timer-N, so this waits until every new timer thread
        // has ended, and fails after 30 seconds otherwise.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }
}
