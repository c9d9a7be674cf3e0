/*
 * Shows a summary as tabs in a ViewPager, but only when the database lists video resources for it.
 * Otherwise, setStuff pops this fragment off the back stack and opens the single-pane detail
 * fragment instead. When tabs are shown, a SummaryTabsAdapter on the child fragment manager fills
 * the pager. The summary is then loaded so that the action bar title can be set, both during setup
 * and again in onResumeFragment.
 */
package pt.pelbelix.exames.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.SummaryTabsAdapter;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.Summary;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.views.SlidingTabLayout;
import pt.taltero.lib.interfaces.ResumableFragment;

public class SummaryTabsFragment extends Fragment implements ResumableFragment {

    @InjectView(R.id.stl) SlidingTabLayout mTabLayout;
    @InjectView(R.id.pager) ViewPager mPager;
    /**
     * Created per view, and only when the summary has videos; the child fragment manager makes the
     * tab pages belong to this fragment.
     */
    SummaryTabsAdapter mAdapter;
    private String summaryId;
    private Summary summary; // i need this to be able to get the action bar title when the fragment is recreated
    CrashLog log = CrashLog.build(SummaryTabsFragment.class.getSimpleName());

    public static SummaryTabsFragment newInstance(String summaryId) {
        SummaryTabsFragment f = new SummaryTabsFragment();
        Bundle args = new Bundle();
        args.putString("summaryId", summaryId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments that newInstance sets.
        this.summaryId = getArguments().getString("summaryId");
        log.i("onCreate() - summaryId: "+summaryId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summary_tabs, container, false);
        setStuff(rootView);
        return rootView;
    }

    private void setStuffTemp() {
    }

    private void setStuff(View rootView) {
        // The views are bound first, so they are set for ButterKnife.reset even after the early
        // return below.
        ButterKnife.inject(this, rootView);

        if (!summaryHasVideoResources()) { // without videos there's nothing to tab, so show the detail directly
            // Popping first keeps this redirecting fragment from being returned to on back.
            getFragmentManager().popBackStack();
            UtilNavigation.startSummaryDetailFragment(getActivity(), summaryId, false);
            return;
        }

        mAdapter = new SummaryTabsAdapter(getChildFragmentManager(), summaryId);
        mPager.setAdapter(mAdapter);

        /** Set sliding tabs things */
        mTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.summ_tabs_tab_indicator));
        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setCustomTabView(R.layout.tab_summary, R.id.tv_name);
        mTabLayout.setViewPager(mPager);

        // The summary is loaded after the tabs are wired, through a short-lived helper; a null
        // summary leaves the title unchanged.
        SummarySH summaryHelper = new SummarySH(getActivity().getApplicationContext());
        summaryHelper.open();
        summary = summaryHelper.getSummary(summaryId);
        summaryHelper.close();
        setActionBarNavDrawer();
    }

    private boolean summaryHasVideoResources() {
        SummarySH helper = new SummarySH(getActivity().getApplicationContext());
        helper.open();
        ArrayList<Resource> vidResources = helper.getVideos(summaryId);
        helper.close();
        // True when at least one video resource is listed; the helper is opened and closed around
        // this single query.
        return (vidResources.size() > 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onResumeFragment() {
        // Applies the action bar setup again, using the summary kept from setStuff.
        setActionBarNavDrawer();
    }

    private void setActionBarNavDrawer() {
        // Unlike the detail fragment, this always sets the action bar, because it has no in-tabs
        // mode.
        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        if (summary != null) {
            UtilActionBar.setActionBarTitle(getActivity(), summary.getTitle());
        }
        UtilActionBar.showBackButton(getActivity());
    }

}
