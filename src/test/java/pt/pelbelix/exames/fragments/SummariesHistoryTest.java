/*
 * Runs the summaries list and its tab screen, the review marks shown in summaries and on the
 * dashboard, and the history tabs with their stats, each through MainActivity under Robolectric.
 * Lists are driven by building a row from the adapter and passing it to performItemClick. Child
 * fragments are found by class in the parent's child FragmentManager. RecyclerView rows are
 * created and bound by hand through the adapter. Background work such as the summary image
 * download, the progress write and the video players' script is waited on with await. One test
 * holds the DatabaseHelper instance's monitor so a download cannot finish until the tabs' view has
 * been detached.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.TestSupport;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.models.SummaryRow;
import pt.pelbelix.exames.utils.Utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pelbelix.exames.TestSupport.await;
import static pt.pelbelix.exames.TestSupport.rows;

/** The summaries (list, tabs, detail, videos), the subjects to review, and the history with its stats. */
@RunWith(RobolectricTestRunner.class)
public class SummariesHistoryTest {

    /**
     * Rule around each test that keeps up the server the sign-in, pack load and summary image
     * fetch reach.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private final Context ctx = TestSupport.app();

    @Test
    public void summaryListOpensTabsWithTheDetailAndItsVideos() throws Exception {
        MainActivity main = signedInWith("PK_POR");
        main.findViewById(R.id.ll_summaries).performClick();
        shadowOf(getMainLooper()).idle();

        // two categories with one subject each; "Classes de palavras" has 2 summaries: tapped, it opens
        ListView list = (ListView) main.findViewById(R.id.lv_summaries);
        // Two categories with one subject each: four rows.
        assertEquals(4, list.getAdapter().getCount());
        tap(list, position(list, "Classes de palavras"));
        // Tapping the subject expands it by its two summaries: 4 + 2 = 6.
        assertEquals(6, list.getAdapter().getCount());
        tap(list, position(list, "O verbo"));
        shadowOf(getMainLooper()).idle();

        // it has a video: "Resumo" and "Vídeos" tabs
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("SummaryTabsFragment");
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        // Index 1 is the second tab, which exists only because the summary has a video.
        assertEquals("Vídeos", pager.getAdapter().getPageTitle(1));
        SummaryDetailFragment detail = child(tabs, SummaryDetailFragment.class);
        SummaryVideosFragment videos = child(tabs, SummaryVideosFragment.class);

        // its image is fetched first, then shown from the device; the subject counts as opened
        await(() -> shadowOf(detail.wvSummaryContent).getLastLoadDataWithBaseURL() != null);
        // The local file is named "summary" followed by the MD5 of the image's URL.
        File image = new File(Utils.getResourcesFolder(ctx), "summary" + Utils.md5("http://127.0.0.1:8089/ProxyService/resources/IMG1"));
        assertTrue(image.exists());
        assertTrue(shadowOf(detail.wvSummaryContent).getLastLoadDataWithBaseURL().data.contains("<img src='" + image + "'>"));
        // Marking the subject opened is written in the background, so it is polled as well.
        await(() -> rows("subcategory_progress", "subcategory_id='SUB_POR_1' AND opened=1") == 1);

        // the players are asked for once the videos page has loaded
        WebView player = videos.wvVideos;
        // Progress 100 tells the videos page's chrome client that the page has loaded.
        shadowOf(player).getWebChromeClient().onProgressChanged(player, 100);
        await(() -> shadowOf(player).getLastLoadedUrl() != null);
        String appended = shadowOf(player).getLastLoadedUrl();
        // The call passes the players' HTML as a quoted string, with the video id inside it.
        assertTrue(appended, appended.startsWith("javascript:appendKalturaVideos(\"<video controls") && appended.contains("0_video1"));
    }

    @Test
    public void summaryTabsComeBackWhenTheirViewIsMadeAgainAndAfterAPause() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_POR");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ll_summaries).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_summaries);
        tap(list, position(list, "Classes de palavras"));

        // the detail's image download, held at the database, ends once the tabs' view is gone
        Fragment tabs;
        SummaryDetailFragment detail;
        // While this thread holds the DatabaseHelper instance's monitor, the download's database
        // step waits; commitNow detaches the tabs before it is let go.
        synchronized (DatabaseHelper.getInstance(ctx)) {
            tap(list, position(list, "O verbo"));
            shadowOf(getMainLooper()).idle();
            tabs = main.getSupportFragmentManager().findFragmentByTag("SummaryTabsFragment");
            detail = child(tabs, SummaryDetailFragment.class);
            // commitNow applies the detach at once, destroying the tabs' view while the download
            // is still running.
            main.getSupportFragmentManager().beginTransaction().detach(tabs).commitNow();
        }
        // The detail clears isDownloadingResources when the download ends, even without a view.
        await(() -> !detail.isDownloadingResources);
        // the detail took the download's events without failing (EventBus logs a handler's exception)
        assertTrue(ShadowLog.getLogsForTag("Event").stream().noneMatch(l -> l.type == Log.ERROR));
        // Attaching builds the view again, and the detail must load its HTML once more.
        main.getSupportFragmentManager().beginTransaction().attach(tabs).commitNow();
        assertTrue(shadowOf(detail.wvSummaryContent).getLastLoadDataWithBaseURL().data.contains("table{ max-width:100%; }"));

        // the videos page goes on after the app was left for a moment
        controller.pause().resume();
        assertTrue(shadowOf(child(tabs, SummaryVideosFragment.class).wvVideos).wasOnResumeCalled());
    }

    @Test
    public void subjectsToReviewFromExamsAndPinsShowInSummariesAndOnTheDashboard() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        // as exam scoring marks a subject
        SubCatProgressSH progress = new SubCatProgressSH(ctx);
        progress.open();
        // Sets the mark directly, the way exam scoring would.
        progress.setAsToReview("U1", "PK_MAT", "SUB_MAT_1", true);
        progress.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard's count is read before the summaries screen is opened.
        assertEquals("A rever: 1", stat(main, R.id.tv_stat_2));
        // Baseline of open helpers, compared again after the dashboard's view is built a second
        // time.
        int open = TestSupport.openCount();

        main.findViewById(R.id.ll_summaries).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.lv_summaries);
        TextView label = (TextView) main.findViewById(R.id.tv_subjects_to_review);
        assertEquals("1 matéria a rever", label.getText().toString());
        // The subject marked above shows its review flag in the list.
        assertTrue(((SummaryRow) list.getAdapter().getItem(position(list, "Equações"))).isToReview());
        // Tapping the pin on another subject's row marks it too, and the label goes from 1 to 2.
        list.getAdapter().getView(position(list, "Figuras planas"), null, list).findViewById(R.id.iv_pin_icon).performClick();
        assertEquals("2 matérias a rever", label.getText().toString());

        // Back to the dashboard, whose view is built again and must show the new count.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("A rever: 2", stat(main, R.id.tv_stat_2));
        // the dashboard's view made again does not leave its first helpers open
        assertEquals(open, TestSupport.openCount());
    }

    @Test
    public void historyTabsListSessionsWithTheirStats() throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack("PK_MAT");
        long now = System.currentTimeMillis() / 1000, day = 24 * 3600;
        // Exercise sessions as (createdon, correct, done): one older than a week, then 3/4 and
        // 1/4.
        TestSupport.exercise("PK_MAT", now - 8 * day, 5, 5);
        TestSupport.exercise("PK_MAT", now - 2 * day, 3, 4);
        TestSupport.exercise("PK_MAT", now, 1, 4);
        // Exam scores out of 200, two of them on MAT_E1.
        TestSupport.exam("MAT_E1", now - 8 * day, 150);
        TestSupport.exam("MAT_E2", now - day, 120);
        TestSupport.exam("MAT_E1", now, 100);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestSupport.tapDrawerRow(main, "HISTÓRICO");
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("HistoryTabsFragment");
        HistoryFragment exercises = null, exams = null;
        // The two tabs are told apart by historyType; whichever is not EXERCISE is taken as the
        // exams tab.
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (((HistoryFragment) f).historyType == HistoryFragment.EXERCISE) exercises = (HistoryFragment) f;
            else exams = (HistoryFragment) f;

        // phone: stats, "SESSÕES", then the sessions newest first
        RecyclerView sessions = (RecyclerView) exercises.getView().findViewById(R.id.lv_sessions);
        // Five items: the stats block, the "SESSÕES" header and three sessions.
        assertEquals(5, sessions.getAdapter().getItemCount());
        View stats = row(sessions, 0);
        // (5+3+1)/(5+4+4) = 9/13.
        assertEquals("9/13", stat(stats, R.id.ll_general_performance));
        assertEquals("Melhor resultado: " + date(now - 8 * day) + " 5/5", stat(stats, R.id.ll_best_result));
        // Within the week 3/4 beats 1/4, so the session from 2 days ago is shown.
        assertEquals("Melhor da última semana: " + date(now - 2 * day) + " 3/4", stat(stats, R.id.ll_best_from_last_7_days));
        // Row 2 is the first session, today's, since the newest comes first.
        assertEquals(date(now), text(row(sessions, 2), R.id.tv_date));

        // points: scores out of 200 shown out of 20
        sessions = (RecyclerView) exams.getView().findViewById(R.id.lv_sessions);
        assertEquals(5, sessions.getAdapter().getItemCount());
        stats = row(sessions, 0);
        // (150+120+100)/3 ≈ 123.3 out of 200 shows as 12 out of 20.
        assertEquals("12", stat(stats, R.id.ll_general_performance));
        // The best score, 150, is 8 days old and shows as 15.
        assertEquals("Melhor resultado: " + date(now - 8 * day) + " 15", stat(stats, R.id.ll_best_result));
        // Within the week the best is MAT_E2's 120, a day old, shown as 12.
        assertEquals("Melhor da última semana: " + date(now - day) + " 12", stat(stats, R.id.ll_best_from_last_7_days));
        // Today's exam is MAT_E1, shown by its exam name.
        assertEquals("EN 2014 - 1.ª Fase", text(row(sessions, 2), R.id.tv_exam_name));
        // Opening the exams tab logs a screen view under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("screen=ExamHistory")));
    }

    private MainActivity signedInWith(String pack) throws Exception {
        TestSupport.signIn(TestSupport.TESTER, TestSupport.TESTER_PASSWORD);
        TestSupport.loadPack(pack);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tap(ListView list, int position) {
        // t is passed as both position and id, with a row view freshly built by the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SummaryRow) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        // Fails the test if no row has this name.
        throw new AssertionError("no row " + name);
    }

    private static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // Fails the test if the parent holds no child of this class.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String stat(MainActivity main, int id) {
        // Dashboard stats are read from inside the ll_summaries view.
        return text(main.findViewById(R.id.ll_summaries), id);
    }

    /** A HistoryStatsView block as shown: title, value and, for exercises, "/" and the second value. */
    private static String stat(View stats, int block) {
        View b = stats.findViewById(block);
        String s = text(b, R.id.tv_title) + " " + text(b, R.id.tv_value_1);
        if (b.findViewById(R.id.tv_slash).getVisibility() == View.VISIBLE) s += "/" + text(b, R.id.tv_value_2);
        // Strips a leading "Performance geral" title with an optional colon, so a
        // general-performance block reads "9/13" while the other blocks keep their titles.
        return s.replaceFirst("^Performance geral:? ", "");
    }

    private static String text(View parent, int id) {
        // Trimmed so padding in the layout text does not affect the comparisons.
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    /** The row at this position, built and bound as the RecyclerView does. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
        // The holder is made for this position's view type, so the stats block, the header and the
        // session rows each get their own layout.
        RecyclerView.ViewHolder holder = a.createViewHolder(list, a.getItemViewType(position));
        a.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String date(long seconds) {
        // Converts seconds to milliseconds and formats in the default time zone, the same
        // day-month-year form the screens show.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(seconds * 1000));
    }
}
