/*
 * Builds the exercise-setup screen, where the user picks categories and subcategories of the
 * current pack and starts a practice session. onCreateView calls initializeStuff, which wires the
 * views, loads the current user pack and loads the pack record, and then setStuff, which shows a
 * score dialog, fills the CategoriesAdapter and starts with nothing selected. Row clicks and the
 * all-themes row change the selection held by the adapter and the isAllThemesSelected flag. The
 * start button is enabled or disabled by swapping its background and click listener. Starting an
 * exercise writes a new session row and navigates to the questions with the selected subcategory
 * ids and that session id.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.ArrayList;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.CategoriesAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.models.ExerciseBuildRow;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.Pack;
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

public class ExerciseBuildFragment extends Fragment implements ResumableFragment {

	private static final String TAG = ExerciseBuildFragment.class.getSimpleName();

	/**
	 * Holds the packId and userId that every database query in this fragment uses; it is set in
	 * initializeStuff before setStuff reads it.
	 */
	CurrentUserPack cup;
	/**
	 * Loaded once from cup.packId; its name is the analytics category for every event sent from
	 * this screen.
	 */
	private Pack pack;
	CrashLog						log	= CrashLog.build(TAG);

	CategoriesAdapter mAdapter;
	ListView		  lvTopics;
	RelativeLayout	  rlAllThemes;
	TextView          tvStartExerciseBtn;
	ImageView         ivCheckboxAllThemes;
	LayoutInflater	  mInflater;
	RelativeLayout btnStartExercise;

	/**
	 * Mirrors the all-themes checkbox image; allThemesLayoutClicked reads it to decide whether a
	 * click checks or unchecks everything.
	 */
	boolean isAllThemesSelected;
	boolean isPhone;


	public static ExerciseBuildFragment newInstance() {
		ExerciseBuildFragment f = new ExerciseBuildFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getArguments();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_exercise_build, container, false);

        ButterKnife.inject(this, rootView);
		// Must run before setStuff, which depends on mAdapter, cup, rlAllThemes,
		// tvStartExerciseBtn and mInflater being assigned here.
		initializeStuff(inflater, container, rootView);
		setStuff();
		
		return rootView;
	}

	private void initializeStuff (LayoutInflater inflater, ViewGroup container, View rootView) {
		this.mInflater = inflater;
		ViewInitializer vInit = new ViewInitializer(rootView);
		// Runs first so rlAllThemes and ivCheckboxAllThemes exist before any list click can call
		// checkAllThemes or uncheckAllThemes.
		initializeAllThemes(vInit);

		lvTopics = (ListView) vInit.get(R.id.lv_topics);
		mAdapter = new CategoriesAdapter(getActivity());
		lvTopics.setAdapter(mAdapter);
		lvTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				topicClicked(view, position);
			}
		});

		tvStartExerciseBtn = (TextView) vInit.get(R.id.tv_start_exerc_btn);

		setActionBarNavDrawer();

		cup = Utils.getCurrentUserPack(getActivity().getApplicationContext());
		PackSQLiteHelper packHelper = new PackSQLiteHelper(getAppCtx());
		packHelper.open();
		// The helper is opened only for this lookup and closed right after, the same open, query,
		// close pattern used for every helper here.
		this.pack = packHelper.getPack(cup.packId);
		packHelper.close();
		
		UtilAnalytics.sendScreenView(getActivity(), "ExerciseBuild");
		PEApp.trackScreen(getActivity().getApplicationContext(), "ExerciseBuild");
	}
	
	private Context getAppCtx() {
		return this.getActivity().getApplicationContext();
	}

	private void startExerciseBtnClicked() {
		log("tvStartExerciseBtn clicked!");
		// A null list of selected subcategory ids is treated as no selection, so a toast is shown
		// and no session is created.
		if(mAdapter.getSelectedSubCatIds() == null) {
			Toast.makeText(getActivity().getApplicationContext(),
					"Por favor selecione pelo menos um tema.",
					Toast.LENGTH_SHORT).show();

		} else {
			// The session row is written first because its generated id is handed to the question
			// screen.
			int sessionId = startExerciseSessionDB();
			UtilNavigation.startQuestionFragForExercises(getActivity(), mAdapter.getSelectedSubCatIds(), sessionId);
			UtilAnalytics.sendScreenView(getActivity(), "ExerciseProgress");
			PEApp.trackScreen(getActivity().getApplicationContext(), "ExerciseProgress");
		}
	}

	/**
	 * Uses two helper instances: histHelper only reads the open session for analytics and is
	 * closed, while helper stays open to mark old sessions ended and to insert the new row,
	 * returning the id from insert.
	 */
	private int startExerciseSessionDB () {
		ExerciseHistorySH helper = new ExerciseHistorySH(getActivity().getApplicationContext());
		helper.open();

		ExerciseHistorySH histHelper = new ExerciseHistorySH(getAppCtx());
		histHelper.open();
		ExerciseHistory hist = histHelper.getOpenSession(this.cup.packId, this.cup.userId);

		if (hist != null) {
			// Reported only when an open session exists; the correct count goes as the label and
			// the done count as the value.
			UtilAnalytics.sendEvent(getActivity(), this.pack.getName(), "end_session",
							"" + hist.getCorrectAnswers(), hist.getDoneAnswers());
			PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(), "end_session",
							"" + hist.getCorrectAnswers(), "" + hist.getDoneAnswers());
		}
		histHelper.close();
		// Runs before the insert, so the session created below is not among the ones marked as
		// ended.
		helper.markAllSessionsAsEnded(cup.packId);

		// The new session starts with zero correct and zero done answers and ended set to false.
		ExerciseHistory eh = new ExerciseHistory();
		eh.setCorrectAnswers(0);
		eh.setDoneAnswers(0);
		eh.setPackId(cup.packId);
		eh.setUserId(cup.userId);
		eh.setEnded(false);

		long currentTime = Utils.getCurrentTime();
		String currentTimeStr = Utils.getTimestampInSeconds(currentTime);
		eh.setCreatedOn(currentTimeStr);

		int id = helper.insert(eh);
		helper.close();
		return id;
	}

	private void initializeAllThemes (ViewInitializer vInit) {
		rlAllThemes = (RelativeLayout) vInit.get(R.id.rl_all_themes);
		ivCheckboxAllThemes = (ImageView) vInit.get(R.id.iv_checkbox);
		
		rlAllThemes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allThemesLayoutClicked();
			}
		});
	}

	/**
	 * Toggles on the current flag: when everything is selected it clears all rows and sends value
	 * 0; otherwise it checks all rows and sends value 1, both under the label "all".
	 */
	private void allThemesLayoutClicked () {
		log("allThemesLayoutClicked()");
		if (isAllThemesSelected) {
			mAdapter.checkUncheckAllTopicsAndSubTopics(false);
			uncheckAllThemes();
			
			// GOOGLE ANALYTICS STUFF
			UtilAnalytics.sendEvent(getActivity(), this.pack.getName(),
							"select_cat",
							"all", 0l);
			PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(),
							"select_cat",
							"all", "0");
		} else {
			mAdapter.checkUncheckAllTopicsAndSubTopics(true);
			checkAllThemes();
			
			// GOOGLE ANALYTICS STUFF
			UtilAnalytics.sendEvent(getActivity(), this.pack.getName(),
							"select_cat",
							"all", 1l);
			PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(),
							"select_cat",
							"all", "1");
		}
	}

	private void topicClicked (View view, int position) {
		log.i("topicClicked() - position: " + position);
        // itemSelected toggles the row and returns true when nothing is left checked; it runs
        // before the all-checked query and before getItem so both see the new state.
        boolean areAllTopicsAndSubtopicsUnchecked = mAdapter.itemSelected(view, position);
        boolean areAllTopicsAndSubtopicsChecked = mAdapter.areAllTopicsAndSubtopicsChecked();
		
		// GOOGLE ANALYTICS STUFF
        ExerciseBuildRow row = mAdapter.getItem(position);
		String label;
		// For example, checking a category row named X sends label "cat - X" with value 1, and
		// unchecking a subcategory row named Y sends "sucat - Y" with value 0.
		if (row.getType() == 0) { // category row
			label = "cat - " + row.getName();
        } else {
			label = "sucat - " + row.getName();
		}
		long value;
		if (row.isChecked()) {
			value = 1;
        } else {
			value = 0;
		}
		UtilAnalytics.sendEvent(getActivity(), this.pack.getName(),
						"select_cat", label, value);
		PEApp.trackAction(getActivity().getApplicationContext(), this.pack.getName(),
						"select_cat", label, "" + value);

        // Three outcomes: every row is checked; some rows are checked; no row is checked.
        if (areAllTopicsAndSubtopicsChecked) {
            // all topics and subtopics are checked we will check all themes row
            checkAllThemes();
        } else {
            // uncheck all themes
            uncheckAllThemes();
            // uncheckAllThemes has just disabled the start button, so it is enabled again here
            // when some rows remain checked.
            if (!areAllTopicsAndSubtopicsUnchecked) {
                // enables "iniciar exercicio" button
                tvStartExerciseBtn.setBackgroundResource(R.drawable.general_btn_selector);
                tvStartExerciseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startExerciseBtnClicked();
                    }
                });
            } else {
                // none of the rows are checked
                // disables "iniciar exercicio" button
                tvStartExerciseBtn.setBackgroundResource(R.drawable.general_btn_transparent);
                tvStartExerciseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
		
		// Notifies the adapter
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the flag, switches the checkbox image to on and enables the start button.
	 */
	private void checkAllThemes () {
		log.i("checkAllThemes()");
		isAllThemesSelected = true;
		setAllThemesLayoutColors();
		
		// enables "iniciar exercicio" button
		tvStartExerciseBtn.setBackgroundResource(R.drawable.general_btn_selector);
		// Enabling replaces the listener, because disabling is done by a no-op listener and not by
		// setEnabled.
		tvStartExerciseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startExerciseBtnClicked();
			}
		});
	}

	/**
	 * Clears the flag, shows the off checkbox and disables start by installing a listener that
	 * does nothing.
	 */
	private void uncheckAllThemes () {
		log.i("uncheckAllThemes()");
		isAllThemesSelected = false;
		setAllThemesLayoutColors();
		
		// disables "iniciar exercicio" button
		tvStartExerciseBtn.setBackgroundResource(R.drawable.general_btn_transparent);
		tvStartExerciseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setStuff () {
		isPhone = !UtilScreenSizes.isTablet(getAppCtx());

		if (isPhone) {
			setPhoneLayoutProportions();
		}
		
		// The score dialog is shown each time the view is created, before the rows are loaded.
		showScoreDialog();

        ArrayList<ExerciseBuildRow> rows = getExerciseBuildRows();
		
		mAdapter.addAllRows(rows);
		// Leaves the screen with the flag false and the start button disabled until the user
		// checks something.
		uncheckAllThemes();
	}
	
	/**
	 * On phones the three answer-count labels in the all-themes row are hidden and the start
	 * button is given full width.
	 */
	private void setPhoneLayoutProportions() {
		TextView tvRightAnsLabel = (TextView) rlAllThemes.findViewById(R.id.tv_right_answers_label);
		TextView tvSlash = (TextView) rlAllThemes.findViewById(R.id.tv_slash);
		TextView tvGivenAnsLabel = (TextView) rlAllThemes.findViewById(R.id.tv_given_answers_label);
		tvRightAnsLabel.setVisibility(View.GONE);
		tvSlash.setVisibility(View.GONE);
		tvGivenAnsLabel.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) tvStartExerciseBtn.getLayoutParams();
		params.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
	}

	private ArrayList<ExerciseBuildRow>  getExerciseBuildRows () {
        ArrayList<ExerciseBuildRow> rows = new ArrayList<ExerciseBuildRow>();
        PackSQLiteHelper packHelper = new PackSQLiteHelper(getActivity());
        packHelper.open();
        // The empty list created above is replaced by the helper's result, which is the list
        // passed to the adapter.
        rows = packHelper.getSubCategoriesFromQuestions(this.cup.packId, this.cup.userId);
		packHelper.close();
		return rows;
	}

	private void showScoreDialog () {
		PackSQLiteHelper packHelper = new PackSQLiteHelper(getActivity());
		packHelper.open();
		Pair<Integer, Integer> correctAndTotalAnswersCount = packHelper.getCorrectAndTotalAnswersCount(this.cup.packId, this.cup.userId);
		packHelper.close();
		
		// The pair holds the correct answer count in first and the given answer count in second.
		int correctAns = correctAndTotalAnswersCount.first;
		int givenAns = correctAndTotalAnswersCount.second;

		showScoreDialog(getActivity(), mInflater, "Desempenho", correctAns, givenAns);
	}

	/**
	 * Inflates the dialog layout with no parent, fills both counts and shows an AlertDialog whose
	 * OK button has no listener and only dismisses.
	 */
	public static void showScoreDialog (Context actContext, LayoutInflater mInflater, String title,
			int correctAns, int givenAns) {
		// Inflate the score dialog layout
		RelativeLayout rlScoreDialog;
		rlScoreDialog = (RelativeLayout) mInflater.inflate(R.layout.dialog_test_build_score, null);
		
		setNumberOfAnswers(actContext, rlScoreDialog, correctAns, givenAns);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
		builder.setTitle(title)
		.setPositiveButton("OK", null)
		.setView(rlScoreDialog);
		builder.show();
	}
	
	/**
	 * Both count blocks reuse the same child view ids, so each lookup is scoped to its own
	 * container layout; on phones each label breaks onto two lines.
	 */
	private static void setNumberOfAnswers(Context actContext, RelativeLayout rlScoreDialog, int correctAns, int givenAns) {
		RelativeLayout rlCorrectAnswers = (RelativeLayout) rlScoreDialog.findViewById(R.id.layout_correct_answers);
		TextView tvCorrectAnswers = (TextView) rlCorrectAnswers.findViewById(R.id.tv_number_of_answers);
		TextView tvCorrectAnswersLabel = (TextView) rlCorrectAnswers.findViewById(R.id.tv_number_of_answers_label);
		boolean isPhone = !UtilScreenSizes.isTablet(actContext);
		if (isPhone) {
			tvCorrectAnswersLabel.setText("respostas\ncertas");
		} else {
			tvCorrectAnswersLabel.setText("respostas" + " certas");
		}
		tvCorrectAnswers.setText("" + correctAns);
		
		RelativeLayout rlGivenAnswers = (RelativeLayout) rlScoreDialog.findViewById(R.id.layout_given_answers);
		TextView tvGivenAnswers = (TextView) rlGivenAnswers.findViewById(R.id.tv_number_of_answers);
		TextView tvGivenAnswersLabel = (TextView) rlGivenAnswers.findViewById(R.id.tv_number_of_answers_label);
		if (isPhone) {
			tvGivenAnswersLabel.setText("respostas\ndadas");
		} else {
			tvGivenAnswersLabel.setText("respostas" + " dadas");
		}
		// Only the given-answers number and label get this color; the correct-answers block keeps
		// the layout's styling.
		int color = actContext.getResources().getColor(R.color.porto_editora_black);
		tvGivenAnswers.setTextColor(color);
		tvGivenAnswersLabel.setTextColor(color);
		tvGivenAnswers.setText("" + givenAns);
	}

	private void setAllThemesLayoutColors() {
		Drawable checkboxImg;
		if (isAllThemesSelected) {
			checkboxImg = getDrawable(R.drawable.icn_check_lrg_on);
		} else {
			checkboxImg = getDrawable(R.drawable.icn_check_lrg_off);
		}
		
		ivCheckboxAllThemes.setImageDrawable(checkboxImg);
	}

	private Drawable getDrawable(int drawableResId) {
		return getResources().getDrawable(drawableResId);
	}
	
	@Override
	public void onResumeFragment () {
		Log.i(TAG + "onResumeFragment()");
		setActionBarNavDrawer();
	}

	private void setActionBarNavDrawer () {
		// The action bar is reset first so no settings left by another screen carry over.
		UtilActionBar.reset(getActivity());
		UtilActionBar.enableActionBarPadding(getActivity(), false);
		UtilActionBar.setActionBarTitle(getActivity(), "EXERCÍCIOS");
		Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_EXERCISES);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Show.i(TAG, "onDestroyView()");
		ButterKnife.reset(this);
	}

	private void log(String msg) {
		log.i(msg);
	}
	
	private void loge(String msg) {
		log.e(msg);
	}
	
}
