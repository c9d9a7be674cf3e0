/*
 * Drives the main menu screen, which shows three blocks: exercises, exams and summaries. When the
 * view is created, it picks a phone or tablet layout by screen size and binds that layout's views.
 * It then opens three database helpers, sets up the navigation drawer and action bar, and checks
 * for an unfinished exam, offering to continue it or hand it in through a dialog that cannot be
 * dismissed. Finally it fills each block's statistics from the helpers and empties the temp
 * folder. Clicks on a block open the matching screen. onResumeFragment refreshes the action bar
 * and statistics using the helpers that are still open, and onDestroy closes them.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.lib.views.FontTextView;

/**
 * Fragment for the main menu (dashboard).
 */
public class DashboardFragment extends Fragment implements ResumableFragment, View.OnClickListener {

    /**
     * Used as the CrashLog tag and as the prefix of the text passed to Log.
     */
    private static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Set in onCreateView before inflation. Only the phone or only the tablet view fields get
     * bound, and showStats branches on this flag to touch only the bound set.
     */
    boolean isPhone;
    /**
     * Opened in initializeStuff and kept open for showStats, including calls made later from
     * onResumeFragment.
     */
    PackSQLiteHelper packHelper;
    SettingSQLiteHelper settingsHelper;
    /**
     * Supplies the open exam and the count and average of exams done for the current user and
     * pack.
     */
    ExamProgressSH examProgressHelper;
    //Layout Tablet
    ImageView btnExercises, btnExams, btnStudyContents;

    //Layout Tablet
    FontTextView tvExDesempenho, tvExMedia;
    FontTextView tvPrRealizadas, tvPrMedia;
    FontTextView tvResEstudados, tvResRever;
    /**
     * Labels that pair with the tablet values: 1 and 2 belong to exercises, 3 and 4 to exams, 5
     * and 6 to summaries. Each pair is shown or hidden together with its values.
     */
    FontTextView tvStatsLabel1, tvStatsLabel2, tvStatsLabel3, tvStatsLabel4, tvStatsLabel5, tvStatsLabel6;
    /**
     * Instance behind the private log(String) helper.
     */
    CrashLog log = CrashLog.build(TAG);

    //Layout Phone
    TextView tvExercStat1, tvExercStat2;
    /**
     * Phone exam stats. showStats makes these visible and fills them only when at least one exam
     * is done; otherwise it leaves them as they are.
     */
    TextView tvExamsStat1, tvExamsStat2;
    /**
     * Phone summary stats, made visible and filled only when the opened or to-review count is
     * above zero.
     */
    TextView tvSummStat1, tvSummStat2;
    /**
     * Empty until initActionBar reads the current pack's name. setActionBarNavDrawer uses it as
     * the title, so initActionBar has to run first.
     */
    String packName = "";

    /**
     * User and pack ids read once per view creation, used by checkForOpenExams. showStats reads
     * its own copy each time it runs.
     */
    CurrentUserPack cup;

    /**
     * Attaches an empty argument bundle, so getArguments returns a bundle rather than null.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment f = new DashboardFragment();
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
        // Decided before inflation because the layout resource and every later view lookup depend
        // on it.
        isPhone = !UtilScreenSizes.isTablet(getAppCtx());
        //-Phone and tablet use different layouts; the same code drives both.-

        View rootView;
        if (isPhone)
            rootView = inflater.inflate(R.layout.fragment_dashboard_phone, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        //-Initialize the layout references-.
        initializeStuff(rootView);

        //-Set the layout's texts, images, etc.-.
        setStuff();

        return rootView;
    }

    /**
     * Order matters here. Views are bound first, then the helpers are opened and cup is read,
     * because checkForOpenExams and the later showStats need both. initActionBar fills packName
     * before setActionBarNavDrawer uses it.
     */
    private void initializeStuff(View rootView) {
        //-Initialize everything-.
        if (isPhone)
            initializeViewsPhone(rootView);
        else
            initializeViewsTablet(rootView);
        // Refreshes the drawer items and enables the drawer each time the view is built.
        showSlidingMenu();

        // A view created again (back from a replacing screen) replaces the helpers the earlier
        // view opened.
        if (settingsHelper != null)
            closeHelpers();
        settingsHelper = new SettingSQLiteHelper(getAppCtx());
        packHelper = new PackSQLiteHelper(getAppCtx());
        examProgressHelper = new ExamProgressSH(getAppCtx());
        // The helpers stay open until the view is created again or onDestroy closes them;
        // showStats depends on them being open.
        openHelpers();
        // Needed by checkForOpenExams just below, which queries with its userId and packId.
        cup = Utils.getCurrentUserPack(getAppCtx());

        initActionBar();
        // Resets the action bar and applies the dashboard background and title, using the packName
        // that initActionBar has just set.
        setActionBarNavDrawer();

        // Runs only after examProgressHelper is open and cup is set; without them the query has no
        // helper or ids.
        checkForOpenExams();

        //Analytics
        UtilAnalytics.sendScreenView(getActivity(), "Dashboard");
        PEApp.trackScreen(getActivity().getApplicationContext(), "Dashboard");

        // The cast requires the application class to be PEApp.
        PEApp peApp = (PEApp) getActivity().getApplication();
        peApp.startUserStateThread();
    }

    /**
     * Each block is its own LinearLayout with the same child ids (iv_icon, tv_title, tv_stat_1,
     * tv_stat_2). Every lookup is scoped to its block so the three do not collide.
     */
    private void initializeViewsPhone(View rootView) {
        initializeExercisesViewsPhone(rootView);
        initializeExamsViewsPhone(rootView);
        initializeSummariesViewsPhone(rootView);
    }

    private void initializeExercisesViewsPhone(View rootView) {
        LinearLayout llExercises = (LinearLayout) rootView.findViewById(R.id.ll_exercises);
        // The whole block is the click target; onClick maps ll_exercises to the exercises action.
        llExercises.setOnClickListener(this);
        ImageView ivIcon = (ImageView) llExercises.findViewById(R.id.iv_icon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.dashbtn_01_default));
        TextView tvTitle = (TextView) llExercises.findViewById(R.id.tv_title);
        tvTitle.setText("EXERCÍCIOS");
        // Kept as fields so showStats can fill them later.
        tvExercStat1 = (TextView) llExercises.findViewById(R.id.tv_stat_1);
        tvExercStat2 = (TextView) llExercises.findViewById(R.id.tv_stat_2);
    }

    private void initializeExamsViewsPhone(View rootView) {
        LinearLayout llExams = (LinearLayout) rootView.findViewById(R.id.ll_exams);
        llExams.setOnClickListener(this);
        ImageView ivIcon = (ImageView) llExams.findViewById(R.id.iv_icon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.dashbtn_02_default));
        TextView tvTitle = (TextView) llExams.findViewById(R.id.tv_title);
        tvTitle.setText("PROVAS");
        tvExamsStat1 = (TextView) llExams.findViewById(R.id.tv_stat_1);
        tvExamsStat2 = (TextView) llExams.findViewById(R.id.tv_stat_2);
    }

    private void initializeSummariesViewsPhone(View rootView) {
        LinearLayout llSummaries = (LinearLayout) rootView.findViewById(R.id.ll_summaries);
        llSummaries.setOnClickListener(this);
        ImageView ivIcon = (ImageView) llSummaries.findViewById(R.id.iv_icon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.dashbtn_03_default));
        TextView tvTitle = (TextView) llSummaries.findViewById(R.id.tv_title);
        tvTitle.setText("RESUMOS");
        tvSummStat1 = (TextView) llSummaries.findViewById(R.id.tv_stat_1);
        tvSummStat2 = (TextView) llSummaries.findViewById(R.id.tv_stat_2);
    }

    /**
     * The tablet layout has to contain every one of these ids, and each cast requires the view
     * with that id to be of the named type.
     */
    private void initializeViewsTablet(View rootView) {
        ViewInitializer vInit = new ViewInitializer(rootView);
        btnExercises = (ImageView) vInit.get(R.id.btn_exercises);
        btnExams = (ImageView) vInit.get(R.id.btn_exams);
        btnStudyContents = (ImageView) vInit.get(R.id.btn_summaries);
        tvExDesempenho = (FontTextView) vInit.get(R.id.tv_ex_desempenho);
        tvExMedia = (FontTextView) vInit.get(R.id.tv_ex_media);
        tvPrRealizadas = (FontTextView) vInit.get(R.id.tv_pr_realizadas);
        tvPrMedia = (FontTextView) vInit.get(R.id.tv_pr_media);
        tvResEstudados = (FontTextView) vInit.get(R.id.tv_res_estudados);
        tvResRever = (FontTextView) vInit.get(R.id.tv_res_rever);
        tvStatsLabel1 = (FontTextView) vInit.get(R.id.tv_stats_label1);
        tvStatsLabel2 = (FontTextView) vInit.get(R.id.tv_stats_label2);
        tvStatsLabel3 = (FontTextView) vInit.get(R.id.tv_stats_label3);
        tvStatsLabel4 = (FontTextView) vInit.get(R.id.tv_stats_label4);
        tvStatsLabel5 = (FontTextView) vInit.get(R.id.tv_stats_label5);
        tvStatsLabel6 = (FontTextView) vInit.get(R.id.tv_stats_label6);

        // onClick matches these btn_* ids to the same actions as the phone ll_* blocks.
        btnExercises.setOnClickListener(this);
        btnExams.setOnClickListener(this);
        btnStudyContents.setOnClickListener(this);
    }

    /**
     * Asks the progress helper for an open exam progress for this user and pack; null means there
     * is nothing to offer. Otherwise it loads the exam and picks a dialog by score. A score of 0
     * or more, such as 0 or 12, leads to the self-evaluation dialog. A negative score, such as -1,
     * leads to the regular exam dialog.
     */
    private void checkForOpenExams() {
        log.i("checkForOpenExams()");
        ExamProgress openExamProg = examProgressHelper.getOpenExamProg(cup.userId, cup.packId);
        if (openExamProg == null) {
            log.i("checkForOpenExams() - there isnt any exam open, will return.");
        } else {
            openExamProg.show();
            //Get the open exam.
            ExamSH examHelper = new ExamSH(getAppCtx());
            examHelper.open();
            final Exam openExam = examHelper.get(openExamProg.getExamId());
            examHelper.close();
            openExam.show();

            // The sign of the stored score decides which of the two modes the exam is resumed in.
            if (openExamProg.getScore() >= 0) {
                //Offer to Continue or to Self Evaluate
                showSelfEvalPopup(openExam);
            } else {
                //Offer to finish the regular exam
                showExamPopup(openExam);
            }

        }
    }

    /**
     * Shows a dialog that cannot be dismissed, with Continuar on the negative button and Entregar
     * on the positive. Both open the exams screen and then the progress screen in self-evaluation
     * mode. They differ only in the last argument, which is false for Continuar and true for
     * Entregar.
     */
    private void showSelfEvalPopup(final Exam exam) {
        //Ask whether to continue or hand in the exam.
        String title = "Exame por entregar";
        String message = "Existe uma Auto-Avaliação de um exame a decorrer (" + exam.getTitle() + "). Queres continuar ou entregar a prova?";
        String btnContinuar = "Continuar";
        String btnEntregar = "Entregar";

        DialogInterface.OnClickListener continuarButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Go to the exam progress fragment
                UtilNavigation.startExamsFragment(getActivity());
                // The exams screen is started first and the progress screen for this exam after
                // it. The null argument is passed through unchanged.
                UtilNavigation.startExamProgFragSelfEval(getActivity(), exam.getId(), null, false);
            }
        };

        DialogInterface.OnClickListener entregarButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Go to the exam progress fragment
                UtilNavigation.startExamsFragment(getActivity());
                UtilNavigation.startExamProgFragSelfEval(getActivity(), exam.getId(), null, true);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(btnContinuar, continuarButtonClicked)
                .setPositiveButton(btnEntregar, entregarButtonClicked);
        // With cancelling off, back or an outside touch cannot close the dialog, so one of the two
        // buttons must be pressed.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same dialog shape as the self-evaluation one, but both buttons open the progress screen in
     * answering mode. The last argument is false to continue and true to hand in.
     */
    private void showExamPopup(final Exam exam) {
        //Ask whether to continue or hand in the exam.
        String title = "Exame por entregar";
        String message = "Tens um exame por entregar (" + exam.getTitle() + "). Queres continuar a resolução ou entregar a prova?";
        String btnContinuar = "Continuar";
        String btnEntregar = "Entregar";

        DialogInterface.OnClickListener continuarButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UtilNavigation.startExamsFragment(getActivity());
                UtilNavigation.startExamProgFragAnswering(getActivity(), exam.getId(), false);
            }
        };

        DialogInterface.OnClickListener entregarButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Go to the exam progress fragment.
                UtilNavigation.startExamsFragment(getActivity());
                UtilNavigation.startExamProgFragAnswering(getActivity(), exam.getId(), true);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(btnContinuar, continuarButtonClicked)
                .setPositiveButton(btnEntregar, entregarButtonClicked);
        // Keeps the dialog open until a button is chosen.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Initializes the Action Bar for the Dashboard.
     */
    private void initActionBar() {
        // Uses local helpers that shadow the fields. Each is opened only for its single query and
        // closed right after, leaving the field helpers untouched.
        ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(getActivity());
        settingsHelper.open();
        // The "current_pack" setting holds the pack id used for the lookup below.
        String current_pack_id = settingsHelper.getSettingValue("current_pack");
        log("initActionBar() - get setting current pack" + current_pack_id);
        settingsHelper.close();

        PackSQLiteHelper packHelper = new PackSQLiteHelper(getActivity());
        packHelper.open();
        Pack currPack = packHelper.getPack(current_pack_id);
        packHelper.close();

        // Stored so that setActionBarNavDrawer and onResumeFragment can set the title again later.
        packName = currPack.getName();
        currPack.show();
        UtilActionBar.setActionBarTitle(getActivity(), packName);
        actionBar.show();
    }

    /**
     * Shows and configures the Sliding Menu (Navigation Drawer).
     */
    private void showSlidingMenu() {
        Log.i(TAG + "showSlidingMenu()");
        //Configure the Sliding Menu for the current navbar.
        NavDrawerFragment f = Utils.getNavDrawerFragment(getActivity());
        f.updateNavDrawerItems();
        Utils.enableNavigationDrawer(getActivity(), true);
    }

    @Override
    public void onClick(View v) {
        // Phone block ids and tablet button ids fall through to the same action, so one listener
        // serves both layouts. Any other id is only logged.
        switch (v.getId()) {
            case R.id.btn_exercises:
            case R.id.ll_exercises:
                exercisesButtonClicked();
                break;
            case R.id.btn_exams:
            case R.id.ll_exams:
                examsButtonClicked();
                break;
            case R.id.btn_summaries:
            case R.id.ll_summaries:
                summariesButtonClicked();
                break;
            default:
                Log.e(TAG + "onClick() - Error, view didnt enter none of the switch's cases.");
                break;
        }
    }

    private void exercisesButtonClicked() {
        Log.i(TAG + "exercisesButtonClicked()");
        // Replaces the content frame and adds the change to the back stack.
        ExerciseBuildFragment f = ExerciseBuildFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "ExerciseBuildFragment");
    }

    private void examsButtonClicked() {
        Log.i(TAG + "examsButtonClicked()");
        ExamsFragment f = ExamsFragment.newInstance();
        // Uses addFragment, where the exercises and summaries actions use
        // replaceFragmentAddToBackstack.
        UtilFragment.addFragment(getActivity(), f, R.id.content_frame, "ExamsFragment");
    }

    private void summariesButtonClicked() {
        log("summariesButtonClicked()");
        SummariesFragment f = SummariesFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "SummariesFragment");
    }

    /**
     * Fills the stats, then deletes every file in the temp folder each time the view is created.
     */
    private void setStuff() {
        showStats();

        //Delete all temp files existing in the folder.
        File tempFolder = Utils.getTempFolder(getAppCtx());
        Utils.deleteAllFiles(tempFolder);
    }

    /**
     * Needs the fragment to be attached, since getActivity() returns null otherwise.
     */
    private Context getAppCtx() {
        return getActivity().getApplicationContext();
    }

    /**
     * Fills three blocks in turn. Each one queries the open helpers, derives its values, then
     * shows them, or on tablet hides them when there is nothing to show. It needs packHelper and
     * examProgressHelper open, as initializeStuff leaves them.
     */
    private void showStats() {
        int evalType;
        int r_opened, r_rever;
        int correctAnswers, givenAnswers;
        int pRealizadas, pTotal;
        int prMediaValue;
        String prMedia;
        int percentage;
        String exMedia;

        //Buscar o tipo de avaliação
        CurrentUserPack cup = Utils.getCurrentUserPack(getAppCtx());
        evalType = packHelper.getPack(cup.packId).getEvalType();

        //-Exercises-.
        //Get number of correct answers and total number of answers given.
        Pair<Integer, Integer> correctAndTotalAnswersCount = packHelper.getCorrectAndTotalAnswersCount(cup.packId, cup.userId);
        // The pair holds the correct-answer count first and the given-answer count second.
        correctAnswers = correctAndTotalAnswersCount.first;
        givenAnswers = correctAndTotalAnswersCount.second;

        percentage = 0;
        //Calculate percentage if there is at least 1 answer, to avoid division by 0.
        if (givenAnswers != 0)
            percentage = Math.round(((float) correctAnswers / givenAnswers) * 100);
        //For eval type 1 the percentage is doubled.
        if (evalType == 1) {
            // Continuing the example, 78 becomes 156 before formatting. The exams average below is
            // not doubled.
            percentage *= 2;
        }
        //Format the result for the eval type.
        exMedia = Utils.formatResult(evalType, percentage);

        if (isPhone) {
            // Only filled and made visible when at least one answer exists. There is no else
            // branch on phone.
            if (givenAnswers > 0) {
                tvExercStat1.setVisibility(View.VISIBLE);
                tvExercStat2.setVisibility(View.VISIBLE);
                tvExercStat1.setText("Desempenho: " + correctAnswers + "/" + givenAnswers);
                tvExercStat2.setText("Média: " + exMedia);
            }
        } else {
            //Tablet
            if (givenAnswers > 0) {
                tvStatsLabel1.setVisibility(View.VISIBLE);
                tvStatsLabel2.setVisibility(View.VISIBLE);
                tvExDesempenho.setVisibility(View.VISIBLE);
                tvExMedia.setVisibility(View.VISIBLE);
                tvExDesempenho.setText(correctAnswers + "/" + givenAnswers);
                tvExMedia.setText(exMedia);
            } else {
                tvStatsLabel1.setVisibility(View.GONE);
                tvStatsLabel2.setVisibility(View.GONE);
                tvExDesempenho.setVisibility(View.GONE);
                tvExMedia.setVisibility(View.GONE);
            }
        }

        //-Exams-.
        pRealizadas = examProgressHelper.getExamsDoneCount(cup.userId, cup.packId);
        pTotal = packHelper.getExamsCount(cup.packId);
        prMediaValue = examProgressHelper.getExamsDoneAverage(cup.userId, cup.packId);
        prMedia = Utils.formatResult(evalType, prMediaValue);

        if (isPhone) {
            if (pRealizadas > 0) {
                tvExamsStat1.setVisibility(View.VISIBLE);
                tvExamsStat2.setVisibility(View.VISIBLE);
                tvExamsStat1.setText("Realizadas: " + pRealizadas + "/" + pTotal);
                tvExamsStat2.setText("Média: " + prMedia);
            }
        } else {
            if (pRealizadas > 0) {
                tvStatsLabel3.setVisibility(View.VISIBLE);
                tvStatsLabel4.setVisibility(View.VISIBLE);
                tvPrRealizadas.setVisibility(View.VISIBLE);
                tvPrMedia.setVisibility(View.VISIBLE);
                tvPrRealizadas.setText(pRealizadas + "/" + pTotal);
                tvPrMedia.setText(prMedia);
            } else {
                tvStatsLabel3.setVisibility(View.GONE);
                tvStatsLabel4.setVisibility(View.GONE);
                tvPrRealizadas.setVisibility(View.GONE);
                tvPrMedia.setVisibility(View.GONE);
            }
        }

        //-Resumes-.
        r_opened = packHelper.getOpenedSubCats(cup.packId, cup.userId);
        r_rever = packHelper.getSubCatsToReview(cup.packId, cup.userId);
        if (isPhone) {
            if (r_opened > 0 || r_rever > 0) {
                tvSummStat1.setVisibility(View.VISIBLE);
                tvSummStat2.setVisibility(View.VISIBLE);
                tvSummStat1.setText("Estudados: " + r_opened);
                tvSummStat2.setText("A rever: " + r_rever);
            }
        } else {
            if (r_opened > 0 || r_rever > 0) {
                tvStatsLabel5.setVisibility(View.VISIBLE);
                tvStatsLabel6.setVisibility(View.VISIBLE);
                tvResEstudados.setVisibility(View.VISIBLE);
                tvResRever.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the int into a String for setText.
                tvResEstudados.setText("" + r_opened);
                tvResRever.setText("" + r_rever);
            } else {
                tvStatsLabel5.setVisibility(View.GONE);
                tvStatsLabel6.setVisibility(View.GONE);
                tvResEstudados.setVisibility(View.GONE);
                tvResRever.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResumeFragment() {
        // Reapplies the action bar using the stored packName and refreshes the stats through the
        // helpers left open. It does not check for open exams again or read the pack name again.
        Log.i(TAG + "onResumeFragment()");
        //Always update the stats in the dashboard.
        setActionBarNavDrawer();
        showStats();
    }

    /**
     * Resets the action bar first, then sets the dashboard background, turns padding off and sets
     * packName as the title.
     */
    private void setActionBarNavDrawer() {
        UtilActionBar.reset(getActivity());
        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        UtilActionBar.setActionBarTitle(getActivity(), packName);
    }

    @Override
    public void onDestroy() {
        // Closes the helpers before the base teardown runs.
        closeHelpers();
        super.onDestroy();
    }

    /**
     * The three helpers are created together, so initializeStuff checking settingsHelper alone
     * tells whether all of them exist.
     */
    private void openHelpers() {
        settingsHelper.open();
        packHelper.open();
        examProgressHelper.open();
    }

    private void closeHelpers() {
        settingsHelper.close();
        packHelper.close();
        examProgressHelper.close();
    }

    /**
     * Forwards to the CrashLog instance rather than to the static Log used elsewhere.
     */
    private void log(String msg) {
        log.i(msg);
    }
}
