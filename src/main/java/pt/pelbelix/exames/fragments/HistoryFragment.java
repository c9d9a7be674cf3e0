/*
 * Shows the history of the current user's exercise sessions or exam sessions in the current pack,
 * chosen by the historyType argument that newInstance stores. onCreateView reads that argument
 * first; when it is missing the inflated layout is returned with nothing initialized. Otherwise a
 * vertical RecyclerView is set up and the matching sessions are loaded from their database helper.
 * An empty result shows the no-activity panel. A non-empty result feeds a performance helper that
 * is shared by the list adapter and the stats view. The exam path also shortens exam names on
 * screens under 800 dp and passes the pack's evaluation type along.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import java.util.ArrayList;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.ExamSessionsAdapter;
import pt.pelbelix.exames.adapters.ExerciseSessionsAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.historystuff.ExamPerformanceHelper;
import pt.pelbelix.exames.historystuff.ExercisePerformancefHelper;
import pt.pelbelix.exames.models.ExamSession;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.views.HistoryStatsView;
import pt.taltero.lib.util.UtilScreenSizes;

public class HistoryFragment extends Fragment {

	public static final int		EXERCISE		= 0;
	public static final int		EXAM			= 1;

	boolean					isPhone;
	RecyclerView			lvSessions;
	CurrentUserPack			cup;
	RelativeLayout			rlNoActivity;
	HistoryStatsView		viewStatsHistory;
	/**
	 * Set from the arguments in getArgs, or -1 when the key is absent.
	 */
	int						historyType;													// can be
																									// EXERCISE=0
																									// or
																									// EXAM=1

	CrashLog						log	= CrashLog.build(this.getClass().getSimpleName());

	/*
	 * Create and send arguments bundle
	 */
	public static HistoryFragment newInstance (int historyType) {
		HistoryFragment f = new HistoryFragment();
		Bundle args = new Bundle();
		args.putInt("historyType", historyType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		
		// When this returns false, no views are looked up and no data is loaded, so every view
		// field stays null.
		boolean areArgsOk = getArgs();
		if (areArgsOk) {
			viewStatsHistory = (HistoryStatsView) rootView.findViewById(R.id.view_history_stats);
			
			initializeStuff(inflater, container, rootView);
			setStuff(rootView);
		}
		
		return rootView;
	}

	/*
	 * Get arguments; returns false if the history type is missing
	 */
	private boolean getArgs () {
		// The -1 default is how a missing key is told apart from a valid type.
		historyType = getArguments().getInt("historyType", -1);
		
		if (historyType == -1) {
			log.e("getArgs() - ERROR, historyType came -1");
			return false;
		} else {
			log.i("getArgs() - historyType received is: " + historyType);
			return true;
		}
	}

	private void initializeStuff (LayoutInflater inflater, ViewGroup container, View rootView) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getAppCtx());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rlNoActivity = (RelativeLayout) rootView.findViewById(R.id.rl_no_activity);
		lvSessions = (RecyclerView) rootView.findViewById(R.id.lv_sessions);
		lvSessions.setLayoutManager(layoutManager);
	}

	private void setStuff (View rootView) {
		isPhone = !UtilScreenSizes.isTablet(getAppCtx());
		
		cup = Utils.getCurrentUserPack(getAppCtx());
		// Any value other than EXERCISE, including EXAM, takes the exam path.
		if (historyType == EXERCISE) {
			setExerciseStuff();
		} else { // EXAM
			setExamStuff();
		}
	}

	private void setExerciseStuff () {
		ArrayList<ExerciseHistory> sessions = getExerciseSessions();
		
		// An empty result only reveals the no-activity panel: no adapter is set and no screen view
		// is sent.
		if (sessions.isEmpty()) {
			// show message saying that there's no activity
			rlNoActivity.setVisibility(View.VISIBLE);
		} else {
			ExercisePerformancefHelper helper = new ExercisePerformancefHelper();
			// The helper is filled from the sessions before the adapter and the stats view receive
			// it, so both read the same computed performance.
			helper.savePerformance(sessions);

			ExerciseSessionsAdapter mAdapter = new ExerciseSessionsAdapter(getAppCtx(), helper);
			lvSessions.setAdapter(mAdapter);
			mAdapter.addAllItems(sessions);

			setExerciseStats(helper);

			// GOOGLE ANALYTICS STUFF
			UtilAnalytics.sendScreenView(getActivity(), "ExerciseHistory");
			PEApp.trackScreen(getActivity().getApplicationContext(), "ExerciseHistory");
		}
	}

	private ArrayList<ExerciseHistory> getExerciseSessions () {
		ExerciseHistorySH helper = new ExerciseHistorySH(getActivity().getApplicationContext());
		helper.open();
		ArrayList<ExerciseHistory> sessions;
		sessions = helper.getAll(cup.userId, cup.packId);
		helper.close();
		return sessions;
	}

	private void setExerciseStats (ExercisePerformancefHelper helper) {
		// Drawing is skipped when findViewById did not find a stats view in the layout.
		if (viewStatsHistory != null) {
			viewStatsHistory.draw(helper);
		}
	}

	private void setExamStuff () {
		ArrayList<ExamSession> sessions = getExamSessions();
		
		if (sessions.isEmpty()) {
			// show message saying that there's no activity
			rlNoActivity.setVisibility(View.VISIBLE);
		} else {
			// The check uses only screen size in dp and does not look at isPhone.
			if (isTabletSmallerThan10()) {
				log.i("setExamStuff() - Tablet is smaller than 10 so I will reduce exams names");
				reduceExamsNames(sessions);
			}
			
			int evalType = getEvalType();

			ExamPerformanceHelper helper = new ExamPerformanceHelper();
			helper.savePerformance(sessions);

			Context appCtx = getActivity().getApplicationContext();
			ExamSessionsAdapter mAdapter = new ExamSessionsAdapter(appCtx, evalType, helper);
			lvSessions.setAdapter(mAdapter);
			mAdapter.addAllItems(sessions);

			setExamStats(helper, evalType);

			// GOOGLE ANALYTICS STUFF
			UtilAnalytics.sendScreenView(getActivity(), "ExamHistory");
			PEApp.trackScreen(getActivity().getApplicationContext(), "ExamHistory");
		}
	}

	/**
	 * Mutates each session in place before the adapter receives the list, replacing four
	 * capitalisations of the phrase with "EN"; for example "Exame Nacional de X" becomes "EN de
	 * X".
	 */
	private void reduceExamsNames (ArrayList<ExamSession> sessions) {
		log.i("reduceExamsNames()");
		for (ExamSession session : sessions) {
			String name = session.getExamName()
					.replace("Exame nacional", "EN")
					.replace("Exame Nacional", "EN")
					.replace("exame Nacional", "EN")
					.replace("exame nacional", "EN");
			session.setExamName(name);
		}
	}
	
	/**
	 * Converts pixels to dp and compares the shorter side with 800; for example 1200 by 1920 px at
	 * density 2.0 gives 600 by 960 dp, smallest 600, so it returns true.
	 */
	private boolean isTabletSmallerThan10() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int widthPixels = metrics.widthPixels;
	    int heightPixels = metrics.heightPixels;
	    float scaleFactor = metrics.density;
	    float widthDp = widthPixels / scaleFactor;
	    float heightDp = heightPixels / scaleFactor;
	    float smallestWidth = Math.min(widthDp, heightDp);
	    log.i("isTabletSmallerThan10() - smallestWidth: " + smallestWidth);
	    return smallestWidth < 800;
	}

	private ArrayList<ExamSession> getExamSessions () {
		ExamHistorySH helper = new ExamHistorySH(getActivity().getApplicationContext());
		helper.open();
		ArrayList<ExamSession> sessions;
		sessions = helper.getAllSessions(cup.userId, cup.packId);
		helper.close();
		return sessions;
	}

	/**
	 * Loads the current pack record to read its evaluation type, which both the adapter and the
	 * stats view receive.
	 */
	private int getEvalType () {
		PackSQLiteHelper helper = new PackSQLiteHelper(getAppCtx());
		helper.open();
		Pack currPack = helper.getPack(cup.packId);
		helper.close();
		int evalType = currPack.getEvalType();
		log.i("getEvalType() - evalType: " + evalType);
		return evalType;
	}

	private void setExamStats (ExamPerformanceHelper helper, int evalType) {
		if (viewStatsHistory != null) {
			viewStatsHistory.draw(helper, evalType);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	private Context getAppCtx () {
		return getActivity().getApplicationContext();
	}

}
