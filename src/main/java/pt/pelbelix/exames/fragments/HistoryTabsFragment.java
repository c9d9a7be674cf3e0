/*
 * Shows the history section as swipeable pages with a tab strip above them. onCreateView inflates
 * the layout, binds the two views, gives the pager an adapter built on the child fragment manager
 * and links the tab strip to that pager. The action bar title and the selected drawer row are set
 * when the view is created and set again in onResumeFragment. onDestroyView releases the bound
 * views.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.HistoryTabsAdapter;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.views.SlidingTabLayout;
import pt.taltero.lib.interfaces.ResumableFragment;

public class HistoryTabsFragment extends Fragment implements ResumableFragment {


    // ** -------- Views


    @InjectView(R.id.stl_tabs) SlidingTabLayout mTabLayout;
    @InjectView(R.id.vp_fragments) ViewPager vpFragments;

    // ** -------- Others

    CrashLog log = CrashLog.build(getClass().getSimpleName());

    HistoryTabsAdapter mAdapter;

    //** -------- Methods

    public static HistoryTabsFragment newInstance(){
        HistoryTabsFragment f = new HistoryTabsFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("onCreate()");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history_tabs, container, false);

        initializeStuff(rootView);
        setStuff();

        return rootView;
    }

    private void initializeStuff(View rootView){

        // Must run before the adapter and tab setup below, which dereference vpFragments and
        // mTabLayout.
        ButterKnife.inject(this, rootView);

        // Initializing the vp and adapter
        mAdapter = new HistoryTabsAdapter(getChildFragmentManager());
        // The adapter uses the child fragment manager, so the page fragments are nested in this
        // fragment. The pager gets that adapter before setViewPager links the tab strip to it.
        vpFragments.setAdapter(mAdapter);

        // Initializing the tabs layout
        mTabLayout.setSelectedIndicatorColors(getResources().getColor((R.color.summ_tabs_tab_indicator)));
        mTabLayout.setDistributeEvenly(true); // Set true to make tabs to divide the screen width equally

        // Set the custom tab view
        mTabLayout.setCustomTabView(R.layout.tab_summary, R.id.tv_name);
        mTabLayout.setViewPager(vpFragments);

        // Actionbar
        setActionBarNavDrawer();

    }

    private void setStuff(){

    }

    // " LIFECYCLE METHODS "

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls mTabLayout and vpFragments so the fragment does not hold the destroyed view tree;
        // the next onCreateView binds them again.
        ButterKnife.reset(this);
    }

    // ** -------- Lifecycle Methods

    @Override
    public void onResumeFragment() {
        log.i("onResumeFragment()");
        // Reapplies the action bar state from onCreateView, which another section may have
        // replaced.
        setActionBarNavDrawer();
    }

    // ** -------- Util Methods


    private void setActionBarNavDrawer(){

        // Resets the action bar before applying this section's settings: padding off, the history
        // title, and the history row marked in the drawer.
        UtilActionBar.reset(getActivity());
        UtilActionBar.enableActionBarPadding(getActivity(), false);

        UtilActionBar.setActionBarTitle(getActivity(), "HISTÓRICO");
        Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_HISTORY);

    }

    private Context getAppCtx(){
        return getActivity().getApplicationContext();
    }

}
