/*
 * Drives the login screen through its real views and buttons against the server the Server rule
 * provides, and follows each activity the app starts by catching its intent and building that
 * activity with it, because Robolectric records started activities but does not launch them. The
 * main test goes from sign-in through pack choice and pack loading to the dashboard, checking
 * stored settings and table row counts along the way. The other tests cover trial access, the
 * password-recovery toggle, the contact link, a refused or cancelled sign-in and a user without
 * packs. The static ThreadDownload flag is shared across tests, so every test ends by stopping the
 * download thread.
 */
package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.pelbelix.exames.AuthManager;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.TestSupport.Recorder;
import pt.pelbelix.exames.eventbus.StopDownloadThreadsEvent;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.ok;
import static pt.pelbelix.exames.TestSupport.rows;
import static pt.pelbelix.exames.TestSupport.fillSignInDialog;
import static pt.pelbelix.exames.TestSupport.setting;

/** The login screen's jobs, driven through its views against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /**
     * JUnit creates this field anew for each test method and runs the rule around that method
     * alone.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** LoadingPackActivity leaves ThreadDownload running behind the dashboard: stopped so it cannot reach into the next test. */
    @After
    public void stopDownloads() {
        EventBus.getDefault().post(new StopDownloadThreadsEvent());
        // await returns only once the static flag reads false, so the test cannot finish while the
        // thread is still winding down after the stop event.
        await(() -> !ThreadDownload.isMainDownloadThreadRunning);
    }

    @Test
    public void signInChoosePackLoadItAndSeeTheDashboard() throws Exception {
        Context ctx = TestSupport.app();
        // a real device has an ANDROID_ID, Robolectric's has none
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // setup() takes the activity through create, start, resume and visible, so its buttons are
        // laid out and can be clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_enter).performClick();
        fillSignInDialog(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);

        // next waits for the intent the login screen started; building with that intent gives
        // ChoosePackActivity the same extras a real launch would carry.
        ChoosePackActivity choose = Robolectric.buildActivity(ChoosePackActivity.class, next(ChoosePackActivity.class)).setup().get();
        // U1 is the user id that sign-in stored for TestSupport.TESTER.
        assertEquals("U1", setting("logged_user"));
        ListView packs = choose.findViewById(R.id.lv_packs);
        // PK_MAT, separator, PK_POR
        assertEquals(3, packs.getAdapter().getCount());
        // Position 0 is the first pack row, so current_pack becomes PK_MAT.
        packs.performItemClick(null, 0, 0);
        assertEquals("PK_MAT", setting("current_pack"));

        // The loading activity is not kept because only its effects matter: the rows it stores and
        // the MainActivity it starts, which the next line waits for.
        Robolectric.buildActivity(LoadingPackActivity.class, next(LoadingPackActivity.class)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DashboardFragment"));
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        assertEquals("Matemática A", title.getText().toString());
        // These counts fix what the loading step stored for PK_MAT, so a change in the server's
        // pack data or in the loader's inserts shows up here first.
        assertEquals(4, rows("question", "appears_in_questions=1"));
        assertEquals(2, rows("exam", null));
        assertEquals(2, rows("summary", null));
        assertEquals(1, rows("pack", "id='PK_MAT' AND has_images=1"));
        // this device was registered after the state
        Recorder device = ok(r -> Requests.getDevice(ctx, r, Utils.getToken(ctx)));
        // The response body is JSON, and its device field must equal the ANDROID_ID written at the
        // start of the test.
        assertEquals("robolectric-device", new JSONObject(RequestTaskJackson.getStringFromInputStream(device.result.getIs())).getString("device"));
    }

    @Test
    public void trialAccessGoesToPackChoiceAsTheDemoUser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_try).performClick();

        // The returned intent is not needed here; the call only waits until ChoosePackActivity has
        // been started.
        next(ChoosePackActivity.class);
        assertEquals("U2", setting("logged_user"));
    }

    @Test
    public void recoverPasswordSwitchTogglesTheForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView enter = (TextView) login.findViewById(R.id.btn_enter);
        TextView recover = (TextView) login.findViewById(R.id.btn_recover_password);

        // Each click flips the form: the first hides the password field and relabels both buttons,
        // and the second restores them.
        recover.performClick();
        assertEquals(View.GONE, login.findViewById(R.id.et_password).getVisibility());
        assertEquals("Recuperar password", enter.getText().toString());
        assertEquals("Voltar ao login", recover.getText().toString());
        recover.performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_password).getVisibility());
        assertEquals("Entrar", enter.getText().toString());
        assertEquals("Recuperar password", recover.getText().toString());
    }

    @Test
    public void contactLinkOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_contact).performClick();

        // getNextStartedActivity removes the intent from Robolectric's queue as it returns it.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        // A null component means an implicit intent, which the system resolves to a browser.
        assertNull(browser.getComponent());
    }

    @Test
    public void refusedOrDismissedSignInStaysOnTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_enter).performClick();
        fillSignInDialog(TestSupport.TESTER, "wrong-password");
        // The refusal comes back through an AsyncTask; without draining, the checks below could
        // run before the reply arrives and pass for the wrong reason.
        drainTasks();
        assertStillSignedOut(login);

        login.findViewById(R.id.btn_enter).performClick();
        // Second case: the dialog is cancelled instead of submitted, and the looper is idled so
        // the cancel callbacks run before the checks.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertStillSignedOut(login);
    }

    private static void assertStillSignedOut(LoginActivity login) {
        assertFalse(login.isFinishing());
        // Null means nothing was started; the call also removes any intent still queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_enter).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        // No stored token and no AuthManager session, so a failed attempt leaves no partial
        // sign-in behind.
        assertNull(setting("keycloak_token"));
        assertFalse(AuthManager.isConnected());
    }

    @Test
    public void userWithoutPacksGetsTheNoPacksDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_enter).performClick();
        fillSignInDialog("nopacks@app.example", "nopacks-password");
        // after the sign-in dialog, the no-packs one
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog noPacks = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) noPacks.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Não tens acesso"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_enter).getVisibility());

        // Confirming the no-packs dialog signs the user out: the settings are cleared, AuthManager
        // is disconnected and the login activity finishes without starting another.
        noPacks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(setting("logged_user"));
        assertNull(setting("current_token"));
        assertFalse(AuthManager.isConnected());
        assertTrue(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Waits until the AsyncTasks queued so far (they share one serial executor) have posted their results. */
    private static void drainTasks() {
        // The one-element array lets the anonymous task set a flag that the lambda below can read,
        // because captured locals must be effectively final.
        boolean[] done = {false};
        // The empty task can only run after every earlier task on the serial executor, and its
        // onPostExecute is posted to the main looper after theirs, so once done is true their
        // results have been delivered.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        await(() -> done[0]);
    }

    /** Waits for the app to start an activity of cls and gives its intent. */
    static Intent next(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            // Drains every queued started intent and keeps the last one for cls; intents for other
            // activities are discarded along the way.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
