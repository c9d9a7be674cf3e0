package pt.pelbelix.exames;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;

/** Shared test helpers. */
public class TestSupport {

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
}
