/*
 * Robolectric tests of where LoginActivity routes on start and how it reacts to each callback of
 * its sign-in request chain. Instead of sending requests, the tests call onDownloadStart,
 * onDownloadError and onDownloadedData directly with task ids and canned JacksonResult values.
 * They then check the dialog text, view visibility and which activity was started next. The Server
 * rule gives every test a new database, so settings stored by one test never reach another.
 */
package pt.pelbelix.exames.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.webservice.JacksonResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.setSetting;

/** What the login screen does on start and with each reply of its sign-in chain. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Pops the next intent recorded by the shadow application, or null when none is left. Each
     * call therefore consumes one start, and a later call sees only later starts.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> cls, boolean checkUpdatesOnline) {
        Intent intent = started();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so an intent with no
        // checkUpdatesOnline extra fails this check whichever value is expected.
        assertEquals(checkUpdatesOnline, intent.getBooleanExtra("checkUpdatesOnline", !checkUpdatesOnline));
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void returningUserLandsByTheStoredUserAndPack() {
        // All three setups read the same database, so the settings written between them decide the
        // route. With no user, nothing starts. With a user, ChoosePackActivity starts. With a user
        // and a pack, LoadingPackActivity starts, in both cases with checkUpdatesOnline true.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull("no user: the login screen stays", started());

        setSetting("logged_user", "U1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertStarted(ChoosePackActivity.class, true);

        setSetting("current_pack", "PK_MAT");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertStarted(LoadingPackActivity.class, true);
    }

    @Test
    public void taskErrorsStopTheSignInOrGoOnToPackChoice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // authz, trial and user data: an error dialog and the enter button back
        for (int task : new int[] {114, 116, 101}) {
            // onDownloadStart is sent with 114 before each error. The checks that follow then
            // require the enter button to be shown and the progress bar to be gone again.
            login.onDownloadStart(114);
            login.onDownloadError(task, new IOException());
            // Only the common start of the dialog text is compared, so one assertion covers the
            // dialogs of all three task ids.
            assertTrue(dialogMessage().startsWith("Aconteceu um erro ao"));
            assertEquals(View.VISIBLE, login.findViewById(R.id.btn_enter).getVisibility());
            assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
            assertNull(started());
        }
        // get state and set device: on to pack choice all the same
        for (int task : new int[] {110, 109}) {
            // Each of these errors must start ChoosePackActivity once, with checkUpdatesOnline
            // false. started pops that start, so the next iteration checks its own.
            login.onDownloadError(task, new IOException());
            assertStarted(ChoosePackActivity.class, false);
        }
    }

    @Test
    public void nonOkRepliesStopTheSignInOrGoOnToPackChoice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A 403 from authz is shown in the inline error TextView rather than in a dialog.
        login.onDownloadedData(114, new JacksonResult(403, null));
        TextView error = (TextView) login.findViewById(R.id.tv_login_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Dados inválidos", error.getText().toString());

        // A 500 for user data shows the profile error dialog and starts no activity.
        login.onDownloadedData(101, new JacksonResult(500, null));
        assertTrue(dialogMessage().startsWith("Não foi possível receber a informação do perfil"));
        assertNull(started());

        // no state on the server (204), or set device refused: pack choice
        login.onDownloadedData(110, new JacksonResult(204, null));
        assertStarted(ChoosePackActivity.class, false);
        login.onDownloadedData(109, new JacksonResult(500, null));
        assertStarted(ChoosePackActivity.class, false);
    }
}
