package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.HashSet;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.SummariesAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SummarySH;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.Summary;
import pt.pelbelix.exames.models.SummaryRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * Lists summary subcategories whose rows expand on tap to show their summaries, and shows how many
 * subcategories are marked to review.
 */
public class SummariesFragment extends Fragment implements ResumableFragment {

    private static final String TAG = SummariesFragment.class.getSimpleName();
    LayoutInflater mInflater;

    //the set of every subcategory to open (sub categs shown)
    @SuppressWarnings("FieldCanBeLocal")
    HashSet<String> selectedSubcats;

    //stores the original untouched rows to which are applied filters or options (summaries to revise)
    ArrayList<SummaryRow> untouchedRows;

    @InjectView(R.id.tv_subjects_to_review)
    TextView tvSubjsToReview;
    ListView lvTopics;
    RelativeLayout rlAllThemes;
    SummariesAdapter mAdapter;

    private CrashLog log = CrashLog.build(TAG);
    private SummarySH summHelper;
    Pack pack;
    CurrentUserPack cup;

    public SummariesFragment() {
        // Required empty public constructor
    }

    public static SummariesFragment newInstance() {
        SummariesFragment f = new SummariesFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summaries, container, false);
        ButterKnife.inject(this, rootView);
        initializeStuff(inflater, container, rootView);
        setStuff();
        return rootView;
    }

    private void initializeStuff(LayoutInflater inflater, ViewGroup container, View rootView) {
        mInflater = inflater;
        selectedSubcats = new HashSet<>();
        lvTopics = new ViewInitializer(rootView).get(R.id.lv_summaries);
        mAdapter = new SummariesAdapter(getActivity(), this);
        lvTopics.setAdapter(mAdapter);
        lvTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);
            }
        });
        setActionBarNavDrawer();
        //ANALYTICS
        UtilAnalytics.sendScreenView(getActivity(), "SummaryList");
        PEApp.trackScreen(getActivity().getApplicationContext(), "SummaryList");
        //END ANALYTICS

        // A view created again for this fragment replaces the helper the earlier view opened.
        if (summHelper != null)
            closeHelpers();
        summHelper = new SummarySH(getAppCtx());

        openHelpers();
    }

    /**
     * @param position (int) position of the row that was clicked
     */
    private void itemClicked(int position) {
        log("itemClicked() - position: " + position);

        SummaryRow row = mAdapter.getItem(position);
        // Type 1 is a subcategory header row and type 2 is a summary row; any other type is only
        // logged.
        switch (row.getType()) {
            case SummaryRow.SUB_CATEGORY:
                subCatClicked(row);
                break;
            case SummaryRow.SUMMARY:
                summaryClicked(row.getId());

                break;
            default:
                log("itemClicked() - the item clicked type (" + row.getType() + "), " +
                        "isnt in the cases of the switch.");
                break;
        }
    }

    /**
     * called when the row clicked has typeSum 1
     *
     * @param row (based in this the open or close of the subcat)
     */
    private void subCatClicked(SummaryRow row) {
        String subcatId = row.getId();
        log("subCatClicked() - subcatId: " + subcatId);

        // A subcategory with exactly one summary opens that summary directly instead of expanding.
        if (row.getSummaryCount() == 1) {
            openThisSubCatOnlySummary(subcatId);
        } else {
            // A tap toggles membership in selectedSubcats, which expands or collapses the
            // subcategory on the next rebuild.
            if (selectedSubcats.contains(subcatId))
                selectedSubcats.remove(subcatId);
            else
                selectedSubcats.add(subcatId);
            updateVisibleRows();
        }
    }

    private void openThisSubCatOnlySummary(String subcatId) {
        // Assumes the subcategory has at least one summary; an empty result throws here.
        Summary summ = summHelper.getSummariesForSubCat(subcatId).get(0);
        summaryClicked(summ.getId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the summary helper opened in initializeStuff; the lookups on tap depend on it
        // being open until this point.
        closeHelpers();
    }

    private void openHelpers() {
        summHelper.open();
    }

    private void closeHelpers() {
        summHelper.close();
    }

    /**
     * Method called to update visibles rows, it will take a look at untouched rows and add them to new list and inform its adapter
     * Iterates all original untouched rows(the rows wich are applied filters or options), and sets every subcat row open or closed,
     * based in the filter of his subcat be in "selectedSubcats" and so returning a list of visible rows
     */
    private void updateVisibleRows() {
        ArrayList<SummaryRow> visibleRows = new ArrayList<>();
        // Rows are rebuilt from untouchedRows each time, so collapsing never loses rows. Summaries
        // are shown only under expanded subcategories, and header open flags are updated to match.
        for (SummaryRow row : untouchedRows) {
            if (isThisRowAddable(row)) {
                if (row.getType() == SummaryRow.SUB_CATEGORY) {
                    if (selectedSubcats.contains(row.getId()))
                        row.setOpen(true);
                    else
                        row.setOpen(false);
                }

				visibleRows.add(row);
            }
        }

		mAdapter.clear();
        mAdapter.addAllItems(visibleRows);
    }

    private boolean isThisRowAddable(SummaryRow row) {
        // Non-summary rows are always visible, while a summary row is visible only while its
        // subcategory is in selectedSubcats.
        return row.getType() != SummaryRow.SUMMARY
                || selectedSubcats.contains(row.getSubCategoryId());
    }

    private void summaryClicked(String summaryId) {
        Summary summ = summHelper.getSummary(summaryId);
        //ANALYTICS
        UtilAnalytics.sendEvent(getActivity(), pack.getName(), "open_summary", summ.getTitle());
        PEApp.trackAction(getActivity().getApplicationContext(),
                pack.getName(),
                "open_summary",
                summ.getTitle());
        //END ANALYTICS
        UtilNavigation.startSummaryTabs(getActivity(), summaryId);
    }

    private void setStuff() {
        // The pack and rows are loaded once per view creation, before the count and the visible
        // list are computed from them.
        cup = Utils.getCurrentUserPack(getAppCtx());
        PackSQLiteHelper packHelper = new PackSQLiteHelper(getActivity().getApplicationContext());
        packHelper.open();
        pack = packHelper.getPack(cup.packId);
        untouchedRows = packHelper.getSubCategoriesFromSummaries(cup.packId, cup.userId);
        // packHelper is closed right after loading, since only summHelper is kept open for lookups
        // on tap.
        packHelper.close();

        setReviewSubjects();
        updateVisibleRows();
    }

    private Context getAppCtx() {
        return getActivity().getApplicationContext();
    }

    /**
     * Method that analyses the current untoucherRows ArrayList and checks how many subcats are marked to review by the user,
     * and then sets the appropriate message in the label
     */
    public void setReviewSubjects() {
        int total = 0;
        for (SummaryRow row : untouchedRows) {
            if (row.isToReview()) {
                total++;
            }
        }

        // With zero marked the label shows no number, with one it uses the singular form, and
        // otherwise the count comes first.
        if (total == 0) {
            tvSubjsToReview.setText("matérias a rever");
        } else if (total == 1) {
            tvSubjsToReview.setText(1 + " matéria a rever");
        } else {
            tvSubjsToReview.setText(total + " matérias a rever");
        }

        // On phones the label is realigned to the left edge of its parent and loses its LEFT_OF
        // anchor.
        if (!UtilScreenSizes.isTablet(getAppCtx())) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvSubjsToReview.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    @Override
    public void onResumeFragment() {
        Log.i(TAG + "onResumeFragment()");
        setActionBarNavDrawer();
    }

    private void setActionBarNavDrawer() {
        UtilActionBar.reset(getActivity());
        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        UtilActionBar.setActionBarTitle(getActivity(), "RESUMOS");
        Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_SUMMARIES);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Show.i(TAG, "onDestroyView()");
        // Unbinds injected views, so tvSubjsToReview is null until the view is created again.
        ButterKnife.reset(this);
    }

    //==============================================================================================================UTILS

    private void log(String msg) {
        log.i(msg);
    }

    private void loge(String msg) {
        log.e(msg);
    }

    /**
     * method called by the adapter when the user marks a subcat to be revised or not by the user
     * @param row
     */
	public void onSubCatMarked(SummaryRow row) {
        log("onSubCatMarked()");
        // Sends 1 when the subcategory is now marked for review and 0 when it has been unmarked.
        int numAnswered = row.isToReview() ? 1 : 0;
        //ANALYTICS
        UtilAnalytics.sendEvent(getActivity(),
                pack.getName(),
                "mark_subcat_as_review",
                row.getName(),
                numAnswered);
        PEApp.trackAction(getActivity().getApplicationContext(),
                pack.getName(),
                "mark_subcat_as_review",
                row.getName(),
                numAnswered + "");
        //END ANALYTICS
        setReviewSubjects();
	}
}
