package pt.taltero.mvtracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/** The track store MVTracking buffers its tracks in, and reloads them from on the next start. */
@RunWith(RobolectricTestRunner.class)
public class MVTrackSQLTest {

    @Test
    public void tracksSurviveReopenUntilDeleted() throws Exception {
        // The helper is a process-wide singleton: drop the one an earlier test left on its own database.
        Field instance = MVTrackSqlHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field counter = MVTrackSqlHelper.class.getDeclaredField("mOpenCounter");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(null)).set(0);
        MVTrackSQL sql = new MVTrackSQL(RuntimeEnvironment.getApplication());
        sql.open();
        sql.createTrack("screen", "Dashboard");
        sql.createTrack("action", "exam", "finish", "75", "42");
        sql.close();

        sql.open();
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
}
