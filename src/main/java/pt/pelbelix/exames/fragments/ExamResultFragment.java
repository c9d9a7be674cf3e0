/*
 * Shows the result of a finished exam attempt: the score, the previous session's result, time
 * spent against the limit, and the list of subjects to review. newInstance stores the exam id,
 * both time strings, the time-exceeded flag and the subcategory ids as arguments; onCreate reads
 * them back. onCreateView inflates and injects the layout, and only when an exam id is present
 * builds the stat views and adapter, then loads pack, exam, progress and history from SQLite
 * helpers to fill them and sends analytics. The two buttons either pop this screen off the back
 * stack or open the exam review.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.util.ArrayList;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.SubjectsToReviewAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCategorySH;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.SubCatId;
import pt.pelbelix.exames.models.SubjectToReviewRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UserStateSync;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.UtilScreenSizes;

/**
 * Shows the result for the last attempt at the exam.
 *
 */
public class ExamResultFragment extends Fragment implements ResumableFragment {

	private static final String TAG = ExamResultFragment.class.getSimpleName();
	/**
	 * Logger tagged with the class's simple name.
	 */
	CrashLog log = CrashLog.build(TAG);
	
	private String examId;
	private String tempoGasto;
	private String tempoLimite;
	/**
	 * When true, the time spent is drawn in orange.
	 */
	boolean hasTimeExceeded;
	/**
	 * An empty list shows the no-subjects message; it must not be null when an exam id is given,
	 * since setSubjectsToReview calls isEmpty on it.
	 */
	ArrayList<SubCatId> scatIdsToReview;
	
	@InjectView(R.id.rl_top_half) RelativeLayout rlTopHalf;
	@InjectView(R.id.tv_exam_title) TextView tvExamTitle;
	@InjectView(R.id.tv_score) TextView tvScore;
	@InjectView(R.id.tv_total_score) TextView tvTotalScore;
	
	@InjectView(R.id.rl_bottom_half) RelativeLayout rlBottomHalf;
	@InjectView(R.id.layout_last_result) RelativeLayout rlLastResult;
	@InjectView(R.id.layout_time_spent) RelativeLayout rlTimeSpent;
	@InjectView(R.id.layout_time_limit) RelativeLayout rlTimeLimit;
	
	/**
	 * These are not injected: each stat block reuses the ids tv_title and tv_stat, so
	 * initializeStatViews looks them up inside each block.
	 */
	TextView tvLastResultLabel, tvLastResult;
	TextView tvTimeSpentLabel, tvTimeSpent;
	TextView tvTimeLimitLabel, tvTimeLimit;
	
	@InjectView(R.id.lv_subjects_to_review) ListView lvSubsToReview;
	@InjectView(R.id.tv_no_new_subs) TextView tvNoNewSubjects;
	@InjectView(R.id.tv_new_exam_btn) TextView tvNewExamBtn;
	
	/**
	 * Created in initializeStuff; its item positions match the rows built in setSubjectsToReview,
	 * header included.
	 */
	private SubjectsToReviewAdapter subsAdapter;
	
	private CurrentUserPack cup;
	/**
	 * Set in setStuff; picks the short label and the phone layout weights.
	 */
	boolean isPhone;
	private ExamProgress examProgress;
	private Exam exam;
	Pack pack;
	
	/**
	 * @return A new instance of fragment ExamResultFragment.
	 */
	public static ExamResultFragment newInstance(String examId, String tempoGasto, 
			String tempoLimite, boolean hasTimeExceeded, ArrayList<SubCatId> scatIdsToReview) {
		
		// Values go into the arguments Bundle, which the framework keeps and hands back when it
		// recreates the fragment.
		ExamResultFragment fragment = new ExamResultFragment();
		Bundle args = new Bundle();
		args.putString("examId", examId);
		args.putString("tempoGasto", tempoGasto);
		args.putString("tempoLimite", tempoLimite);
		args.putBoolean("hasTimeExceeded", hasTimeExceeded);
		args.putParcelableArrayList("scatIdsToReview", scatIdsToReview);
		
		fragment.setArguments(args);
		return fragment;
	}

	public ExamResultFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must have been set, as newInstance does; with the bare constructor this is
		// null and the next line throws.
		Bundle extras = getArguments();
		this.examId = extras.getString("examId");
		if (examId == null)
			log.i("onCreate() - examId came null");
		else
			log.i("onCreate() - examId received: "+examId);
		
		tempoGasto = extras.getString("tempoGasto");
		log.i("onCreate() - tempoGasto: "+tempoGasto);
		
		tempoLimite = extras.getString("tempoLimite");
		log.i("onCreate() - tempoLimite: "+tempoLimite);
		
		// Defaults to false if the key is absent.
		hasTimeExceeded = extras.getBoolean("hasTimeExceeded", false);
		log.i("onCreate() - hasTimeExceeded: "+hasTimeExceeded);
		
		scatIdsToReview = extras.getParcelableArrayList("scatIdsToReview");
		log.i("onCreate() - scatIdsToReview: "+scatIdsToReview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_exam_result, container, false);
		ButterKnife.inject(this, rootView);
		
		// Without an exam id, the layout is shown with its defaults: no adapter, no data and no
		// analytics.
		if (examId != null) {
			initializeStuff(inflater, container, rootView);
			setStuff();
		}
		return rootView;
	}
	
	private void initializeStuff(LayoutInflater inflater, ViewGroup container,
			View rootView) {
		// Manage Display
		setActionBarNavDrawer();
		
		// Must come before setStats, which writes into these views.
		initializeStatViews();
		
		subsAdapter = new SubjectsToReviewAdapter(getActivity().getApplicationContext());
		lvSubsToReview.setAdapter(subsAdapter);
		
		lvSubsToReview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				itemClicked(position);
			}

		});
	}

	private void itemClicked(int position) {
		SubjectToReviewRow row = subsAdapter.getItem(position);
		// Only the header row (type 0) is ignored; every other row, including the type 2 footer,
		// leads to the summaries screen.
		if (row.getType() != 0) {
			
			/** ANALYTICS **/
			UtilAnalytics.sendEvent(getActivity(), this.pack.getName(), "summaries_from_exam", exam.getTitle());
			PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(), 
					"summaries_from_exam", exam.getTitle());
			/** ANALYTICS **/
			
			getFragmentManager().popBackStack();
			// The pop just above removes this result screen from the back stack before the
			// summaries screen is opened.
			UtilNavigation.startSummariesFragment(getActivity());
		}
	}

	private void setStuff() {
		// Supplies the user and pack ids that every later query here uses, so it must be read
		// first.
		cup = Utils.getCurrentUserPack(getActivity().getApplicationContext());
		this.isPhone = !UtilScreenSizes.isTablet(getAppCtx());
		
		// Each helper is opened, read once and closed; pack must load before setScore and
		// setStats, which format results by its eval type.
		PackSQLiteHelper packHelper = new PackSQLiteHelper(getAppCtx());
		packHelper.open();
		this.pack = packHelper.getPack(cup.packId);
		packHelper.close();
		
		ExamSH examHelper = new ExamSH(getActivity().getApplicationContext());
		examHelper.open();
		this.exam = examHelper.get(examId);
		examHelper.close();
		
		// The exam must exist for this id, or this line throws.
		tvExamTitle.setText(exam.getTitle());
		setScore();
		setStats();
		setSubjectsToReview();
		
		// Tablets keep the weights and widths from the layout file.
		if (isPhone) setPhoneLayoutProportions();
		
		UserStateSync.startSyncOnNewThread(getActivity().getApplicationContext());
		
		/** ANALYTICS **/
		int scoreNormallized;
		// Eval type 1 scores on a 0-200 scale, so analytics gets a percentage instead: a score of
		// 150 gives 150/200*100 = 75. Other eval types are sent as stored. examProgress is read in
		// setScore(), which must run before this; without it, -1 (no score) is sent.
		if (examProgress == null)
			scoreNormallized = -1;
		else if (pack.getEvalType() == 1){
			float temp = (float) examProgress.getScore() / (float) 200;
			temp *= 100;
			scoreNormallized = Math.round(temp);
		}
		else
			scoreNormallized = examProgress.getScore();
		// The same event and normalized score go to both UtilAnalytics and PEApp tracking.
		UtilAnalytics.sendEvent(getActivity(), this.pack.getName(), "finish_exam", exam.getTitle(), 
				scoreNormallized);
		PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(), 
				"finish_exam", exam.getTitle(), scoreNormallized+"");
		
		UtilAnalytics.sendScreenView(getActivity(), "ExamResult");
		PEApp.trackScreen(getActivity().getApplicationContext(), "ExamResult");
		/** ANALYTICS **/
	}

	/**
	 * Assumes both halves sit in a LinearLayout and the button in a RelativeLayout, since the
	 * casts fail otherwise; the weights split the height 40/60 between top and bottom.
	 */
	private void setPhoneLayoutProportions() {
		((LinearLayout.LayoutParams)rlTopHalf.getLayoutParams()).weight = 0.4f;
		((LinearLayout.LayoutParams)rlBottomHalf.getLayoutParams()).weight = 0.6f;
		
		((RelativeLayout.LayoutParams)tvNewExamBtn.getLayoutParams()).width = 
				RelativeLayout.LayoutParams.MATCH_PARENT;
	}

	private Context getAppCtx() {
		return getActivity().getApplicationContext();
	}
	
	private void setStats() {
		// Phones get the shorter label to fit the narrower stat block.
		if (isPhone) tvLastResultLabel.setText("Res. anterior:");
		else tvLastResultLabel.setText("Resultado anterior:");
		
		ExamHistorySH examHistHelper = new ExamHistorySH(getAppCtx());
		examHistHelper.open();
		// The previous session is looked up per exam, user and pack.
		ExamHistory lastSession = examHistHelper.getLastSession(examId, cup.userId, cup.packId);
		examHistHelper.close();
		
		if (lastSession != null) {
			int lastResult = lastSession.getScore();
			String formattedRes = Utils.formatResult(pack.getEvalType(), lastResult);
			tvLastResult.setText(formattedRes);
		}
		else 
			tvLastResult.setText("--"); // just in case
		
		tvTimeSpentLabel.setText("Tempo gasto:");
		tvTimeSpent.setText(tempoGasto);
		if (hasTimeExceeded) {
			// There is no else branch to restore a color, because a fresh view is inflated each
			// time.
			int orange = Color.parseColor("#E6771E");
			tvTimeSpent.setTextColor(orange);
		}
		
		tvTimeLimitLabel.setText("Tempo limite:");
		tvTimeLimit.setText(tempoLimite);
		
		
	}

	private void setScore() {
		ExamProgressSH progHelper = new ExamProgressSH(getActivity().getApplicationContext());
		progHelper.open();
		// Progress is keyed by user, exam and pack; the result is kept in a field because setStuff
		// reuses it for analytics.
		this.examProgress = progHelper.get(cup.userId, examId, cup.packId);
		progHelper.close();
		
		if (examProgress == null) {
			log.e("setScore() - examProgress came null");
		}
		else {
			String scoreFormated = Utils.formatResult(pack.getEvalType(), examProgress.getScore());
			tvScore.setText(""+scoreFormated);
			
			// if point eval type, set /20
			String total = "";
			// Only eval type 1 gets the "/20" suffix; for other types the empty string clears any
			// text set in the layout.
			if (pack.getEvalType() == 1)
				total += "/20";
			tvTotalScore.setText(total);
		}
	}

	/**
	 * Lookups are scoped to each included block, so the shared ids resolve to that block's own
	 * views.
	 */
	private void initializeStatViews() {
		//---------------- LAYOUT------------
		tvLastResultLabel = (TextView) rlLastResult.findViewById(R.id.tv_title);
		tvLastResult = (TextView) rlLastResult.findViewById(R.id.tv_stat);
		
		tvTimeSpentLabel = (TextView) rlTimeSpent.findViewById(R.id.tv_title);
		tvTimeSpent = (TextView) rlTimeSpent.findViewById(R.id.tv_stat);
		
		tvTimeLimitLabel = (TextView) rlTimeLimit.findViewById(R.id.tv_title);
		tvTimeLimit = (TextView) rlTimeLimit.findViewById(R.id.tv_stat);
	}

	private void setSubjectsToReview() {
		
		if (scatIdsToReview.isEmpty()) {
			showNoNewSubsMessage();
		}
		else {
			// Get SubjectToReviewRow for scatIdsToReview
			SubCategorySH helper = new SubCategorySH(getActivity().getApplicationContext());
			helper.open();
			ArrayList<SubjectToReviewRow> rows = helper.getSubCats(scatIdsToReview);
			helper.close();
			
			hideNoNewSubsMessage();
			
			// HEADER
			String headerTitle = rows.size() + " TEMAS A REVER:";
			SubjectToReviewRow headerRow = new SubjectToReviewRow(headerTitle, 0);
			rows.add(0, headerRow);
			
			// FOOTER
			SubjectToReviewRow gotoSummRow = new SubjectToReviewRow("", 2);
			rows.add(gotoSummRow);
					
			subsAdapter.addAllItems(rows);
		}
	}

	/**
	 * The message and the list are shown one at a time, never both.
	 */
	private void showNoNewSubsMessage() {
		tvNoNewSubjects.setVisibility(View.VISIBLE);
		lvSubsToReview.setVisibility(View.GONE);
	}

	private void hideNoNewSubsMessage() {
		tvNoNewSubjects.setVisibility(View.GONE);
		lvSubsToReview.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.tv_see_correction_btn)
	public void seeCorrectionBtnClicked(View v) {
		// Opens the review of the same exam id this screen was given.
		UtilNavigation.startExamProgFragReview(getActivity(), examId);
	}
	
	@OnClick(R.id.tv_new_exam_btn)
	public void newExamButtonClicked(View v) {
		// Leaves the result screen by popping it off the back stack.
		getFragmentManager().popBackStack();
	}
	
	@Override
	public void onResumeFragment() {
		log.i("onResumeFragment()");
		
		setActionBarNavDrawer();
	}
	
	private void setActionBarNavDrawer() {
		UtilActionBar.reset(getActivity());
		UtilActionBar.enableActionBarPadding(getActivity(), false);
		UtilActionBar.setActionBarTitle(getActivity(), "PROVA");
		Utils.enableNavigationDrawer(getActivity(), true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected view references once the view hierarchy is destroyed.
		ButterKnife.reset(this);
	}
	
}
