/*
 * getItem builds a fresh fragment for a tab position, either the detail page with its flag set to
 * true or the videos page, both for the same summary id. getPageTitle gives each tab's Portuguese
 * label. Positions other than 0 and 1 are reported to Crashlytics and yield null, and getCount
 * keeps the pager from asking for them.
 */
package pt.pelbelix.exames.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.crashlytics.android.Crashlytics;

import pt.pelbelix.exames.fragments.SummaryDetailFragment;
import pt.pelbelix.exames.fragments.SummaryVideosFragment;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Two tabs for one summary: detail and videos. PAGE_SUMMARY and PAGE_VIDEOS are their positions; PAGE_INTERACTION is not read.
 */
public class SummaryTabsAdapter extends FragmentPagerAdapter {

    //integer list
    public final static int PAGE_SUMMARY = 0;
    public final static int PAGE_VIDEOS = 1;
    public final static int PAGE_INTERACTION = 2;

    static CrashLog log = CrashLog.build(SummaryTabsAdapter.class.getSimpleName());

    //variables
    String summaryId;

    //constructor method
    public SummaryTabsAdapter(FragmentManager fm, String summaryId) {
        super(fm);
        // Handed to each page fragment built in getItem.
        this.summaryId = summaryId;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int pos) {

        // Stays null for any unexpected position.
        Fragment fragment = null;
        switch (pos) {
            case PAGE_SUMMARY:
                // FragmentPagerAdapter calls getItem only when the FragmentManager does not
                // already hold a fragment for this position, so each page is normally created
                // once.
                fragment = SummaryDetailFragment.newInstance(summaryId, true);
                break;

            case PAGE_VIDEOS:
                fragment = SummaryVideosFragment.newInstance(summaryId);
                break;


            default:

                String msg = "getItem() - ERROR, this pos wasnt expected: " + pos;
                Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }

        return fragment;
    }

    /**
     * Return the number of fragments available
     */
    @Override
    public int getCount() {
        // Must equal the number of positions handled in getItem and getPageTitle, or the pager
        // would receive a null fragment and a null title.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int pos) {

        //declare localtitle
        String title = null;

        switch (pos) {
            case PAGE_SUMMARY:
                title = "Resumo";
                break;

            case PAGE_VIDEOS:
                title = "Vídeos";
                break;

            default:
                String msg = "getPageTitle() - ERROR, this pos wasnt expected: " + pos;
                Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }

        return title;
    }


}
