/*
 * Checks that resources left undownloaded after a pack load are fetched, whether by the loading
 * screen, by a Wi-Fi connectivity broadcast, or on demand when an exam opens. It also checks that
 * the demo account's product list shows what it lacks and opens the store. Each test signs in and
 * loads a pack through TestSupport. Downloads run apart from the test thread, so tests poll with
 * await until no resource row is missing and the main download thread flag is down.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.LoadingPackActivity;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.Utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.rows;

/** Resources fetched in the background and on demand; the products offered to the demo account. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsProductsTest {

    /**
     * SQL condition that picks image, audio and PDF resource rows not yet on the device; tests
     * wait for rows() under it to reach zero.
     */
    private static final String MISSING = "is_downloaded=0 AND type IN ('IMAGE', 'AUDIO', 'PDF')";

    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Application context from TestSupport, used for intents, system services and the resources
     * folder.
     */
    private final Context ctx = TestSupport.app();

    @Test
    public void resourcesAreDownloadedInTheBackgroundAfterTheLoading() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        // the exercise image and the summary images are still missing
        assertTrue(rows("resource", MISSING) > 0);

        Robolectric.buildActivity(LoadingPackActivity.class, LoadingPackActivity.getIntent(ctx, true)).setup();
        // The download thread runs on its own, so the test polls for both conditions: no row left
        // missing and the running flag cleared.
        await(() -> rows("resource", MISSING) == 0 && !ThreadDownload.isMainDownloadThreadRunning);
        // The file named IMG1 in the resources folder shows that the download reached the disk,
        // not only the database flag.
        assertTrue(new File(Utils.getResourcesFolder(ctx), "IMG1").exists());
    }

    @Test
    public void wifiConnectionStartsTheDownloads() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes the active network report a connected Wi-Fi network, so code
        // that reads it sees Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Connectivity change broadcast saying a connection exists, sent twice below.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // a chosen pack that is not stored: nothing to download
        TestSupport.setSetting("current_pack", "PK_NONE");
        ctx.sendBroadcast(connected);
        // Receivers run on the main looper, so it is idled before checking that no download thread
        // was started.
        shadowOf(getMainLooper()).idle();
        assertFalse(ThreadDownload.isMainDownloadThreadRunning);

        // With PK_MAT stored, the same broadcast must now lead to its missing resources being
        // fetched.
        TestSupport.loadPack("PK_MAT");
        ctx.sendBroadcast(connected);
        shadowOf(getMainLooper()).idle();
        await(() -> rows("resource", MISSING) == 0 && !ThreadDownload.isMainDownloadThreadRunning);
    }

    @Test
    public void missingExamResourceIsFetchedWhenTheExamOpens() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        // the national exam's figure lost from the device
        File figure = new File(Utils.getResourcesFolder(ctx), "IMG2");
        // delete returns false when the file is absent, so this also checks that the pack load had
        // stored IMG2.
        assertTrue(figure.delete());
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // Marking the row as not downloaded matches the deleted file, so the app treats the figure
        // as missing.
        db.openDatabase().execSQL("UPDATE resource SET is_downloaded=0 WHERE id=?", new Object[] {"IMG2"});
        db.closeDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.ll_exams).performClick();
        shadowOf(getMainLooper()).idle();
        ListView exams = (ListView) main.findViewById(R.id.lv_exams);
        // Position 0 of this list is a section header, so position 1 is the first exam.
        exams.performItemClick(exams.getAdapter().getView(1, null, exams), 1, 1);
        shadowOf(getMainLooper()).idle();

        View exam = main.getSupportFragmentManager().findFragmentByTag("ExamProgressFragment").getView();
        ViewPager pages = (ViewPager) exam.findViewById(R.id.pager);
        // Four pages means the exam has loaded; by then the figure must be back on disk and the
        // loader hidden.
        await(() -> pages.getAdapter().getCount() == 4);
        assertTrue(figure.exists());
        assertEquals(View.GONE, exam.findViewById(R.id.rl_loader).getVisibility());
    }

    @Test
    public void demoAccountSeesTheProductsItLacksAndOpensTheStore() throws Exception {
        TestSupport.signIn(TestSupport.DEMO, TestSupport.DEMO_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestSupport.tapDrawerRow(main, "PRODUTOS");
        RecyclerView products = (RecyclerView) main.findViewById(R.id.lv_packs);
        await(() -> products.getAdapter().getItemCount() == 1);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = products.getAdapter();
        // The row for position 0 is created and bound through the adapter directly, so its title
        // and click can be checked without a layout pass.
        RecyclerView.ViewHolder row = adapter.createViewHolder(products, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Português", ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString());

        // shown again from a view made anew, the product is listed once
        TestSupport.recreateView(main.getSupportFragmentManager().findFragmentByTag("PackInfoFragment"));
        RecyclerView again = (RecyclerView) main.findViewById(R.id.lv_packs);
        // A one-element array lets the anonymous observer set a flag that the await lambda reads,
        // since captured locals must be effectively final.
        boolean[] loaded = {false};
        again.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                loaded[0] = true;
            }
        });
        // Waiting for onChanged, not for a count, makes sure the reload has finished before the
        // count is checked, so a duplicated product would show.
        await(() -> loaded[0]);
        assertEquals(1, again.getAdapter().getItemCount());

        // The row bound earlier starts an ACTION_VIEW intent, which Robolectric records instead of
        // launching.
        row.itemView.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://www.store.example/alunos-e-enceduc/loja-area/appexames/", store.getDataString());
    }
}
