/*
 * Robolectric tests of MVTrackSQL, the SQLite store of tracking records, and of MVTracking's
 * upload, which deletes from the store what it sent. Before each test, freshTracking clears the
 * process-wide singletons and the open counter by reflection, so nothing held by an earlier test
 * is reused. The tests open and close the store around each step, and the upload tests use
 * TestSupport.await to wait for background work.
 */
package pt.taltero.mvtracking;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.TestSupport;

import static org.junit.Assert.assertEquals;

/** The track store MVTracking buffers its tracks in, and reloads them from on the next start. */
@RunWith(RobolectricTestRunner.class)
public class MVTrackSQLTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The app context, with the process-wide tracker and store helper an earlier test left dropped. */
    private static Context freshTracking() throws Exception {
        for (Class<?> c : new Class<?>[]{MVTrackSqlHelper.class, MVTracking.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The open counter is static and lives across tests, so it is reset to 0 together with the
        // instances.
        Field counter = MVTrackSqlHelper.class.getDeclaredField("mOpenCounter");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(null)).set(0);
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void tracksSurviveReopenUntilDeleted() throws Exception {
        MVTrackSQL sql = new MVTrackSQL(freshTracking());
        sql.open();
        // The two-argument createTrack stores a screen record with is_action 0. The five-argument
        // call below stores an action with is_action 1 and value 75, as the reads after reopening
        // show.
        assertEquals(0, sql.createTrack("screen", "Dashboard").is_action);
        sql.createTrack("action", "exam", "finish", "75", "42");
        sql.close();

        sql.open();
        // getTracks returns the records in the order they were created: the screen record first,
        // the action second.
        ArrayList<MVTrack> tracks = sql.getTracks();
        assertEquals(2, tracks.size());
        assertEquals(0, tracks.get(0).is_action);
        assertEquals("Dashboard", tracks.get(0).ref_id);
        assertEquals(1, tracks.get(1).is_action);
        assertEquals("75", tracks.get(1).value);
        sql.deleteAllRecords();
        assertEquals(0, sql.getTracks().size());
        sql.close();
    }

    @Test
    public void osUpgradeIsSavedAndUploadDeletesOnlyWhatItSent() throws Exception {
        Context c = freshTracking();
        MVTrackSQL sql = new MVTrackSQL(c);
        sql.open();
        // Twenty-five screen tracks wait in the store before the tracker registers, so the upload
        // has a full list to send.
        for (int i = 0; i < 25; i++)
            sql.createTrack("screen", "Summaries");
        sql.close();
        MVTracking tracking = MVTracking.getInstance(c);
        tracking.register_user(c, PEApp.getMVTrackingRegister());
        // Registration runs in the background, and the wait ends once Util reports the user as
        // registered.
        TestSupport.await(() -> Util.isUserRegistered(c));

        // the OS was upgraded since the last start
        Util.getGCMPreferences(c).edit().putString("os_version", "14").commit();
        tracking.register_user(c, PEApp.getMVTrackingRegister());
        // The stored OS version differs from the phone's, so the second registration must store
        // the current one; the wait ends when the two match.
        TestSupport.await(() -> Util.getOSVersion(c).equals(UtilPhone.getOSVersion()));

        // stored by a thread whose tryLock timed out, so not in the list
        sql.open();
        sql.createTrack("screen", "Exams");
        sql.close();
        PEApp.trackScreen(c, "Dashboard");
        // Polls the store, opening and closing it each time, until the upload has deleted what it
        // sent. The Dashboard record must be gone too, since only Exams may be left.
        TestSupport.await(() -> {
            sql.open();
            int n = sql.getTracks().size();
            sql.close();
            return n <= 1;
        });
        sql.open();
        ArrayList<MVTrack> left = sql.getTracks();
        sql.close();
        assertEquals(1, left.size());
        assertEquals("Exams", left.get(0).ref_id);
    }

    @Test
    public void uploadThatGetsNoLockLeavesTheLockAlone() throws Exception {
        Context c = freshTracking();
        Method send = MVTracking.class.getDeclaredMethod("sendTracksRequest", Context.class, String.class);
        send.setAccessible(true);
        // tryLock then gives up at once, as it does when another thread holds the lock too long
        Thread.currentThread().interrupt();
        // There is no assertion: the test passes as long as the call returns, since an exception
        // inside sendTracksRequest comes out of invoke as InvocationTargetException and fails the
        // test.
        send.invoke(MVTracking.getInstance(c), c, PEApp.getServerUrl() + "mvtracking/track/app_user_id/1");
    }
}
