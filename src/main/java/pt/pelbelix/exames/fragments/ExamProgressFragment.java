/*
 * Runs one exam in one of three modes, chosen by the factory used: answering with an optional
 * countdown, reviewing the corrected answers, or self-evaluating the open answers. setStuff loads
 * the pack, exam, stored answers and questions through the SQLite helpers and passes them to the
 * pager adapter and the PEExamIndicator. If exam resources are still missing, setStuff stops and
 * runs again when ResourcesDnlFinishedEvent arrives. Child pages report answers through EventBus
 * events, which update answeredQuestions, checkLaterQuestions and the indicator. Finishing scores
 * every question by its type code, writes ExamProgress and ExamHistory rows, flags weak
 * subcategories, then pops this fragment and opens the self-evaluation or the finished screen.
 */
package pt.pelbelix.exames.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.ColoredCirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.ImageActivity;
import pt.pelbelix.exames.adapters.ExerciseQuestionsAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamAnswerSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCategorySH;
import pt.pelbelix.exames.eventbus.CloseExamEvent;
import pt.pelbelix.exames.eventbus.ImageClickedEvent;
import pt.pelbelix.exames.eventbus.ProgressUpdateEvent;
import pt.pelbelix.exames.eventbus.QuestionAnsweredEvent;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.models.Exam;
import pt.pelbelix.exames.models.ExamAnswer;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExamProgress;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SubCatId;
import pt.pelbelix.exames.models.SubCategory;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilLoader;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.views.PEExamIndicator;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * Implements ResumableFragment so the host can call onResumeFragment, which applies the action bar
 * and navigation drawer setup again when this fragment comes back to the front.
 */
public class ExamProgressFragment extends Fragment implements ResumableFragment {

    private static final String TAG = ExamProgressFragment.class.getSimpleName();

    /**
     * Pager positions are indexes into questions, and the same indexes are used by
     * answeredQuestions, checkLaterQuestions and the indicator's statuses.
     */
    private ViewPager mPager;
    /**
     * Holds one child page per entry of questions; getCurrentFragment gives the page on screen,
     * and it can be null when a page change fires.
     */
    private ExerciseQuestionsAdapter mPagerAdapter;
    private ColoredCirclePageIndicator mIndicator;
    /**
     * The loader overlay, its message and its spinner are shown only while
     * startDnlMissingResources is waiting for downloads.
     */
    @InjectView(R.id.rl_loader) RelativeLayout rlLoader;
    @InjectView(R.id.tv_message) TextView tvMessage;
    @InjectView(R.id.iv_spinning_loader) ImageView ivLoader;
    /**
     * Set only by startDnlMissingResources and cleared by the download-finished handler; while it
     * is false, download finish and progress events leave this screen untouched.
     */
    boolean isDownloadingResources = false;
    CrashLog log = CrashLog.build(TAG);


    /** Indicator states */
    private static final int NOT_ANSWERED = 0;
    /**
     * Values passed to eiIndicator.setStatus. Each call overwrites the page's previous status, so
     * when several calls are made for one page the order decides what shows; for example,
     * CHECK_LATER set after ANSWERED wins.
     */
    private static final int ANSWERED = 1;
    private static final int CHECK_LATER = 2;
    private static final int VALID_ANSWER = 3;
    private static final int INVALID_ANSWER = 4;


    /**
     * In answering and review mode this holds every exam question in exam order. In
     * self-evaluation it holds only the answered open-answer questions, so a list index no longer
     * matches the exam position, and code uses getPosition() - 1 to index classifications.
     */
    private ArrayList<Question> questions;
    /**
     * Stored answers keyed by question id. Loaded in setStuff and loaded again in finishExam,
     * because canGoToSelfEvalScreen must see the answers as they are at the end.
     */
    private HashMap<String, ExamAnswer> allExamAnswers;
    /**
     * Exam positions of the self-evaluation questions, filled in setStuff in the same order as
     * questions.
     */
    private ArrayList<Integer> selfEvalRealPositions;

    String examId;
    /**
     * Pager positions of answered and doubt-marked pages, kept free of duplicates by
     * addToIntArrayIfNotExist; the finish dialog compares their sizes with the question count.
     */
    ArrayList<Integer> answeredQuestions;
    ArrayList<Integer> checkLaterQuestions;
    TextView btnDoubt;
    TextView btnFinish;
    PEExamIndicator eiIndicator;
    private Exam exam;
    private CurrentUserPack cup;
    /**
     * date_start is when the answering session began and elapsedTime the milliseconds since then.
     * On a resumed session, setStuff restores date_start from the stored progress.
     */
    Date date_start;
    long elapsedTime;
    Pack pack;
    boolean review_mode;
    private boolean isInSelfEval = false;
    /**
     * The set collects subcategory ids without duplicates while scoring; the list form is what
     * gets passed to the next screen through UtilNavigation.
     */
    ArrayList<SubCatId> scatIdsToReview;
    HashSet<SubCatId> scatIdsToReviewSet;
    @InjectView(R.id.ll_finish_exam_btn) LinearLayout llFinishExamBtnSP;
    @InjectView(R.id.iv_mark_doubt_btn) ImageView ivBtnDoubtSP;
    boolean isPhone;


    @InjectView(R.id.tv_chronometer) TextView tv_chronometer;
    @InjectView(R.id.iv_icon_timer) ImageView iv_icon_timer;
    /**
     * Time limit in milliseconds, 0 when the pack has no limit; formatTime turns 0 into "--" and
     * the overtime checks require it to be above 0.
     */
    int totalTimeMs;
    Handler timerHandler = new Handler();
    /**
     * Recomputes elapsedTime from date_start on every tick instead of counting ticks, so late
     * ticks do not make the display drift. With a 30-minute limit (1,800,000 ms) and 65,000 ms
     * elapsed it shows 00:28:55. It reposts itself every 1000 ms on the main thread until
     * onDestroyView removes it.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Date date_now = new Date();
            elapsedTime = date_now.getTime() - date_start.getTime();
            long timeToShow = totalTimeMs - elapsedTime;
            updateTimer(timeToShow);
            timerHandler.postDelayed(this, 1000);
        }
    };


    private boolean isUserAnswering = false;
    /**
     * When true, setStuff finishes the exam or the self-evaluation as soon as loading completes,
     * without showing a dialog.
     */
    private boolean isToClose;


    /**
     * arr.remove(i) with an int removes by index, not by value. Both lists are filled only through
     * addToIntArrayIfNotExist, so at most one entry matches.
     */
    private void removeFromIntArrayList(ArrayList<Integer> arr, int int_to_remove) {
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i) == int_to_remove)
                arr.remove(i);
        }
    }

    /**
     * The int is boxed, so contains compares Integer values with equals; this keeps each position
     * at most once in the list.
     */
    private void addToIntArrayIfNotExist(ArrayList<Integer> arr, int int_to_add) {
        if (!arr.contains(int_to_add))
            arr.add(int_to_add);
    }


    /**
     * Bundle keys are read back in onCreate. With isToClose true, the fragment loads the saved
     * answers and finishes the exam at once.
     */
    public static ExamProgressFragment newAnsweringInstance(String examId, boolean isToClose) {
        ExamProgressFragment f = new ExamProgressFragment();
        Bundle args = new Bundle();
        args.putString("exam_id", examId);
        args.putBoolean("isUserAnswering", true);
        args.putBoolean("isToClose", isToClose);
        f.setArguments(args);
        return f;
    }


    /**
     * Review mode never sets isToClose, so this instance never finishes anything; it only shows
     * the answers and their correctness.
     */
    public static ExamProgressFragment newReviewInstance(String examId) {
        ExamProgressFragment f = new ExamProgressFragment();
        Bundle args = new Bundle();
        args.putString("exam_id", examId);
        args.putBoolean("review_mode", true);
        f.setArguments(args);
        return f;
    }


    /**
     * scatIdsToReview carries the subcategories flagged by finishExam, so finishSelfEval adds the
     * open-answer results to them instead of computing them again.
     */
    public static ExamProgressFragment newSelfEvalInstance(String examId, ArrayList<SubCatId> scatIdsToReview, boolean isToClose) {
        ExamProgressFragment f = new ExamProgressFragment();
        Bundle args = new Bundle();
        args.putString("exam_id", examId);
        args.putBoolean("isSelfEvaluation", true);
        args.putParcelableArrayList("scatIdsToReview", scatIdsToReview);
        args.putBoolean("isToClose", isToClose);
        f.setArguments(args);
        return f;
    }


    public ExamProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Splits the milliseconds into hours, minutes and seconds using truncating division. For
     * negative input, Java gives negative parts, which are flipped and shown with a leading '-' in
     * red. Example: -65,000 ms gives seconds -5, minutes -1 and hours 0, so the text is
     * "-00:01:05". Between -999 ms and 0 every part is 0, so the text shows 00:00:00 with no sign.
     */
    private void updateTimer(long timeToShow) {



        long secondsToShow = (timeToShow / 1000) % 60;
        long minutesToShow = (timeToShow / (60 * 1000)) % 60;
        long hoursToShow = (timeToShow / (60 * 60 * 1000));


        //If the time is negative, turn it positive and show it with '-'
        boolean is_negative = false;
        if(hoursToShow < 0){
            hoursToShow *= -1;
            is_negative = true;
        }
        if(minutesToShow < 0){
            minutesToShow  *= -1;
            is_negative = true;
        }
        if(secondsToShow < 0){
            secondsToShow *= -1;
            is_negative = true;
        }

        // The sign goes into the format string itself, ahead of the three zero-padded fields.
        String extra = "";
        if(is_negative){
            extra = "-";
            tv_chronometer.setTextColor(Color.RED);
        }

        String formatted = String.format(extra+"%02d:%02d:%02d", hoursToShow, minutesToShow, secondsToShow);
        tv_chronometer.setText(formatted);
    }

    /**
     * Only reads the arguments; views and data are set up later in onCreateView. None of the three
     * factories puts totalTime or elapsedTime, so for those instances both start at 0, and
     * setStuff sets totalTimeMs from the pack limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("onCreate()");

        Bundle args = getArguments();

        examId = args.getString("exam_id");
        Crashlytics.log(Log.INFO, TAG, "Exam ID: "+examId);
        // Records the exam id as a Crashlytics custom key, so crash reports that come later carry
        // it.
        Crashlytics.setString("last_exam_id", examId);




        review_mode = args.getBoolean("review_mode", false);
        Crashlytics.log(Log.INFO, TAG, "review_mode: "+review_mode);


        isInSelfEval = args.getBoolean("isSelfEvaluation", false);
        Crashlytics.log(Log.INFO, TAG, "isInSelfEval: "+isInSelfEval);


        isUserAnswering = args.getBoolean("isUserAnswering", false);
        Crashlytics.log(Log.INFO, TAG, "isUserAnswering: "+isUserAnswering);

        isToClose = args.getBoolean("isToClose", false);
        Crashlytics.log(Log.INFO, TAG, "isToClose: "+isToClose);


        totalTimeMs = args.getInt("totalTime", 0);
        log.i("onCreate() - totalTimeMs: " + this.totalTimeMs);

        elapsedTime = args.getLong("elapsedTime", 0);
        log.i("onCreate() - elapsedTime: " + this.elapsedTime);

        // Non-null only for self-evaluation instances; finishSelfEval falls back to
        // getSubCatsToReview when it is null.
        scatIdsToReview = args.getParcelableArrayList("scatIdsToReview");
        log.i("onCreate() - scatIdsToReview: " + this.scatIdsToReview);

    }


    /**
     * Writes one ExamHistory row for a completed session. Both callers pass the session start as a
     * timestamp string in seconds for createdOn. The helper is opened and closed around the single
     * insert.
     */
    private void saveExamSession(int score, String createdOn) {

        ExamHistory session = new ExamHistory();

        session.setPackId(cup.packId);
        session.setUserId(cup.userId);
        session.setExamId(examId);
        session.setScore(score);
        session.setCreatedOn(createdOn);


        ExamHistorySH examHistHelper = new ExamHistorySH(getActivity().getApplicationContext());

        examHistHelper.open();
        examHistHelper.insert(session);
        examHistHelper.close();
    }


    /**
     * ButterKnife.inject must run before initializeStuff and setStuff, because both use injected
     * views such as ivBtnDoubtSP and llFinishExamBtnSP.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exam_progress, container, false);
        ButterKnife.inject(this, rootView);
        initializeStuff(rootView);
        setStuff();
        return rootView;
    }

    /**
     * Creates the empty position lists and wires the buttons before setStuff fills them. The
     * isRegistered check stops the same instance from registering twice when its view is created
     * again, since unregistering happens only in onDestroy.
     */
    private void initializeStuff(View rootView) {
        log.i("initializeStuff()");

        isPhone = !UtilScreenSizes.isTablet(getAppCtx());

        ViewInitializer vInit = new ViewInitializer(rootView);

        mPager = (ViewPager) vInit.get(R.id.pager);
        mPagerAdapter = new ExerciseQuestionsAdapter(getChildFragmentManager(), this);
        mPager.setAdapter(mPagerAdapter);

        checkLaterQuestions = new ArrayList<Integer>();
        answeredQuestions = new ArrayList<Integer>();


        eiIndicator = (PEExamIndicator) rootView.findViewById(R.id.ei_indicator);

        btnDoubt = (TextView) vInit.get(R.id.tv_mark_doubt_btn);
        setDoubtBtnsClickListeners();

        btnFinish = (TextView) vInit.get(R.id.tv_finish_exam_btn);
        setFinishBtnsClickListeners();

        setActionBarNavDrawer();

        selfEvalRealPositions = new ArrayList<Integer>();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }


    /**
     * The bar form is used only on phones outside self-evaluation; tablets and self-evaluation use
     * bullets. setSize takes the question count, so questions must already be loaded.
     */
    private void initIndicatorPhone() {
        int pages = this.questions.size();
        eiIndicator.setCurrent(0);

        if(isPhone && !isInSelfEval) {
            eiIndicator.setMode(PEExamIndicator.Mode.BAR);
        } else {
            eiIndicator.setMode(PEExamIndicator.Mode.BULLETS);
        }
        eiIndicator.setSize(pages);

    }

    /**
     * One listener serves both the tablet text button and the phone icon. It toggles the current
     * page in checkLaterQuestions and tells the page through setCheckLater.
     */
    private void setDoubtBtnsClickListeners() {

        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View v) {

                log.i("btnDoubt clicked!");

                int markedAsDoubt;
                if(checkLaterQuestions.contains(mPager.getCurrentItem())) {
                    removeFromIntArrayList(checkLaterQuestions, mPager.getCurrentItem());
                    // Unmarking first sets NOT_ANSWERED, then overwrites it with ANSWERED if the
                    // page was answered, so the page goes back to its real state.
                    setStateToPage(mPager.getCurrentItem(), NOT_ANSWERED);

                    if(answeredQuestions.contains(mPager.getCurrentItem())) {
                        setStateToPage(mPager.getCurrentItem(), ANSWERED);
                    }
                    mPagerAdapter.getCurrentFragment().setCheckLater(false);
                    // 0 means unmarked and 1 means marked. The same number picks the phone icon
                    // and is the analytics event value.
                    markedAsDoubt = 0;
                } else {
                    addToIntArrayIfNotExist(checkLaterQuestions, mPager.getCurrentItem());
                    setStateToPage(mPager.getCurrentItem(), CHECK_LATER);
                    mPagerAdapter.getCurrentFragment().setCheckLater(true);
                    markedAsDoubt = 1;
                }

                if (isPhone) {
                    setDoubtButtonIcon(markedAsDoubt);
                }
                // The subcategory is loaded only to build the analytics label "exam title -
                // subcategory name - question id".
                Question currQuestion = questions.get(mPager.getCurrentItem());
                SubCategorySH scatHelper = new SubCategorySH(getAppCtx());
                scatHelper.open();
                    SubCategory subCat = scatHelper.get(currQuestion.getSubCategoryId());
                scatHelper.close();


                String label = exam.getTitle() + " - " + subCat.getName() + " - " + currQuestion.getId();

                UtilAnalytics.sendEvent(getActivity(), pack.getName(), "mark_question_as_doubt", label, markedAsDoubt);
                PEApp.trackAction(getActivity().getApplicationContext(), pack.getName(), "mark_question_as_doubt", label, ""+markedAsDoubt);

            }
        };

        btnDoubt.setOnClickListener(listener);

        ivBtnDoubtSP.setOnClickListener(listener);

    }


    /**
     * Both finish controls only open the confirmation dialog through finishBtnClicked; nothing is
     * scored until the user confirms.
     */
    private void setFinishBtnsClickListeners() {

        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    finishBtnClicked();
                } catch (JSONException ignored) {
                }
            }
        };

        btnFinish.setOnClickListener(listener);

        llFinishExamBtnSP.setOnClickListener(listener);
    }


    /**
     * review_mode is tested first. Each factory sets only one of the three mode flags, so exactly
     * one branch runs for those instances.
     */
    private void sendScreenView() {
        if(review_mode) {
            UtilAnalytics.sendScreenView(getActivity(), "ExamCorrection");
            PEApp.trackScreen(getActivity().getApplicationContext(), "ExamCorrection");

            UtilAnalytics.sendEvent(getActivity(), pack.getName(), "open_exam_correction", exam.getTitle());
            PEApp.trackAction(getActivity().getApplicationContext(), pack.getName(), "open_exam_correction", exam.getTitle());

        } else if(isUserAnswering) {
            UtilAnalytics.sendScreenView(getActivity(), "ExamProgress");
            PEApp.trackScreen(getActivity().getApplicationContext(), "ExamProgress");

        } else if(isInSelfEval) {
            UtilAnalytics.sendScreenView(getActivity(), "ExamSelfEvaluation");
            PEApp.trackScreen(getActivity().getApplicationContext(), "ExamSelfEvaluation");
        }
    }


    /**
     * Runs from onCreateView, and again from the download-finished handler when it first had to
     * stop for missing resources. An early return leaves questions unloaded and the timer stopped.
     */
    private void setStuff() {

        log.i("setStuff()");

        // The pack is needed for its time limit and for the analytics category name, and cup for
        // every answer and progress lookup.
        cup = Utils.getCurrentUserPack(getAppCtx());
        PackSQLiteHelper packHelper = new PackSQLiteHelper(getAppCtx());
        packHelper.open();
            pack = packHelper.getPack(cup.packId);
        packHelper.close();


        // examHelper stays open through the screen view, the resource check and the question
        // loading. It is closed either just before an early return or after the questions are
        // read.
        ExamSH examHelper = new ExamSH(getAppCtx());
        examHelper.open();
            exam = examHelper.get(examId);

            // sendScreenView reads exam and pack, so it has to come after both loads.
            sendScreenView();

            showDoubtBtn();


            // Only answering and review check for resources on the device; self-evaluation goes
            // straight to loading.
            if (isUserAnswering || review_mode) {
            //Verify if resources were downloaded
            ArrayList<Resource> missingResources = examHelper.getNotDownloadedResources(examId);
            log.i("setStuff() - missingResources size: " + missingResources.size());

            if (!missingResources.isEmpty()) {
                examHelper.close();
                if(!UtilNetwork.isConnected(getAppCtx())) {

                    // Offline with missing resources, this fragment is removed and an OK dialog
                    // explains why.
                    getFragmentManager().popBackStack();

                    String title = "Sem recursos";
                    String msg   = "Os recursos do exame, não se encontram no dispositivo, por favor ligue-se à Internet";
                    Utils.showOkDialog(getActivity(), title, msg, "Fechar");

                    return;
                } else {
                    // Returns without loading questions; ResourcesDnlFinishedEvent calls setStuff
                    // again once the download ends.
                    startDnlMissingResources(missingResources);
                    return;
                }
            }
        }


        // allExamAnswers must be loaded before getAnsweredOAQuestions, which reads it.
        ExamAnswerSH examAnsHelper = new ExamAnswerSH(getAppCtx());
        examAnsHelper.open();
            allExamAnswers = examAnsHelper.getAnswers(examId, cup.userId, cup.packId);
        examAnsHelper.close();


        //Self evaluation only shows the open answer questions that were answered
        if (isInSelfEval) {
            questions = getAnsweredOAQuestions(examHelper);
        } else {
            questions = examHelper.getQuestions(examId);
        }

        examHelper.close();



        // The indicator is sized and given its statuses only after questions exist; setIndicator
        // comes after initIndicatorPhone so the statuses apply to pages that already exist.
        initIndicatorPhone();
        mPagerAdapter.setExamId(examId);
        mPagerAdapter.setReviewMode(review_mode);
        mPagerAdapter.setInSelfEval(isInSelfEval);
        mPagerAdapter.setQuestions(questions);

        setIndicator();

        // The pack limit is in minutes; getTotalTime turns 90 into 5,400,000 ms. A value of 0 or
        // less means no countdown.
        int timeLimitFromApi = pack.getTimeLimit();

        ExamProgressSH examProgHelper;

        if (isInSelfEval) {

            hideDoubtBtns();
            tv_chronometer.setVisibility(View.GONE);
            iv_icon_timer.setVisibility(View.GONE);
            btnFinish.setText("Terminar");

            // Self-evaluation shows no timer but still sets totalTimeMs, so finishSelfEval can
            // compare the stored time with the limit.
            totalTimeMs = getTotalTime(timeLimitFromApi);

            for (Question q : questions) {
                selfEvalRealPositions.add(q.getPosition());
            }
        }


        examProgHelper = new ExamProgressSH(getActivity());
        examProgHelper.open();

        /** If is in review mode */
        if (review_mode) {

            hideDoubtBtns();
            hideFinishBtns();

            if (timeLimitFromApi > 0) {
                tv_chronometer.setVisibility(View.VISIBLE);
                iv_icon_timer.setVisibility(View.VISIBLE);

                //Getting time that was consumed to finish exam!
                ExamProgress examProg = examProgHelper.get(cup.userId, examId, cup.packId);
                updateTimer(examProg.getTime() * 1000);
            }
        }

        // When progress is already stored, its start date (seconds since the epoch, as a string)
        // is kept, so a resumed session goes on counting from the first start. The row is then
        // written again with score -1, time 0 and open set to true.
        if(isUserAnswering) {

            //Caution, when exercise is resumed, there shouldn't be another date_start initialized
            ExamProgress progress = examProgHelper.get(cup.userId, examId, cup.packId);
            if (progress != null) {

                long startDateMs = (Long.parseLong(progress.getStartDate())) * 1000L;
                date_start = new Date(startDateMs);
            } else {

                date_start = new Date();
            }

            String startDateStr = Utils.getTimestampInSeconds(date_start.getTime());
            ExamProgress examProg = new ExamProgress(cup.userId, examId, cup.packId, -1, startDateStr, 0);

            examProg.setOpen(true);
            examProgHelper.insertOrUpdate(examProg);


            // With a limit, the first tick is posted with no delay and then every second. Without
            // one, the chronometer and its icon are hidden.
            if (timeLimitFromApi > 0) {
                tv_chronometer.setVisibility(View.VISIBLE);
                iv_icon_timer.setVisibility(View.VISIBLE);

                //Total time allowed for the exam
                totalTimeMs = getTotalTime(timeLimitFromApi);

                long delay = 0;
                timerHandler.postDelayed(timerRunnable, delay);
            } else {
                tv_chronometer.setVisibility(View.GONE);
                iv_icon_timer.setVisibility(View.GONE);
            }


        }


        examProgHelper.close();


        // With zero or one question no page change can reach a last page, so the finish button is
        // shown at once. Otherwise onPageChange shows it when the last page is selected.
        if (questions.size() <= 1) {
            showFinishBtn();
        } else {
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    onPageChange(position);
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) { }

                @Override
                public void onPageScrollStateChanged(int i) { }
            });
        }



        //This is added here after all flow in setStuff
        if (isToClose) {

            try {


                // Self-evaluation instances go to finishSelfEval; all others go to finishExam.
                if (isInSelfEval) {
                    finishSelfEval();
                } else {
                    // elapsedTime is computed here because the timer only updates it when the pack
                    // has a limit. finishExam stores it as whole seconds.
                    elapsedTime = new Date().getTime() - date_start.getTime();

                    finishExam();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                String msg = "setStuff() - ERROR, json exception was thrown: " + e.toString();
                Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            }
        }



        // On phones the timer icon is always hidden and the flag icon is set for the first page,
        // since no page change has fired yet.
        if (isPhone) {
            iv_icon_timer.setVisibility(View.GONE);
            setDoubtButton(0);
        }
    }

    /**
     * Scores every question with getQuestionScore, which writes nothing, and only logs the total.
     * A missing answer is treated as an empty string, which scores 0. classifications.get(i)
     * assumes the classifications are in the same order as questions and are at least as many.
     */
    private void calculateScore() {
        float total_score = 0;
        ExamAnswerSH examAnswerHelper = new ExamAnswerSH(getActivity());
        examAnswerHelper.open();

        try {
            ArrayList<Float> classifications = getClassifications();
            scatIdsToReviewSet = new HashSet<SubCatId>();

            for (int i = 0; i < questions.size(); i++) {

                ExamAnswer examAnswer = examAnswerHelper.getAnswer(examId, cup.userId, cup.packId, questions.get(i).getId());
                if (examAnswer == null) {
                    examAnswer = new ExamAnswer();
                    examAnswer.setAnswerJson("");
                }

                total_score += getQuestionScore(questions.get(i), examAnswer.getAnswerJson(), questions.get(i).getAnswerJson(), classifications.get(i), exam.getClassificationsJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "Score: " + total_score);
    }


    /**
     * When the current page is null, the details are sent to Crashlytics and the screen is left
     * unchanged. Outside review it collapses resources on the page and shows the finish button on
     * the last page; the button then stays visible.
     */
    private void onPageChange(int position) {
        if(mPagerAdapter.getCurrentFragment() == null) {
            String msg = "onPageChange() - ERROR, mPagerAdapter.getCurrentFragment() is null. " +
                    "position: " + position + " " +
                    "questions.size(): " + this.questions.size() + " " +
                    "packId: " + cup.packId + " " +
                    "examId: " + examId;
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));

        } else {
            if (!review_mode) {
                mPagerAdapter.getCurrentFragment().reCollapseResource();
                if (position == questions.size() - 1) {
                    showFinishBtn();
                }
            }
            // Only phone answering sessions refresh the flag icon, since review and
            // self-evaluation hide the doubt buttons.
            if (isPhone && !review_mode && !isInSelfEval) {
                setDoubtButton(position);
            }

            eiIndicator.setCurrent(position);

        }
    }

    /**
     * Shows the on flag if the pager position is in checkLaterQuestions, the off flag otherwise.
     */
    private void setDoubtButton(int position) {
        if (checkLaterQuestions.contains(position)) {
            setDoubtButtonIcon(1);
        } else {
            setDoubtButtonIcon(0);
        }
    }

    /**
     * Only 1 picks the "on" drawable; any other value shows the "off" one.
     */
    private void setDoubtButtonIcon(int markedAsDoubt) {
        Drawable iconToShow;
        if (markedAsDoubt == 1) {
            iconToShow = getResources().getDrawable(R.drawable.icn_flag_on);
        } else {
            iconToShow = getResources().getDrawable(R.drawable.icn_flag_off);
        }


        ivBtnDoubtSP.setImageDrawable(iconToShow);
    }

    /**
     * Shows only the variant for the device type, while hideDoubtBtns hides both whatever the
     * device.
     */
    private void showDoubtBtn() {
        if(isPhone)
            ivBtnDoubtSP.setVisibility(View.VISIBLE);
        else
            btnDoubt.setVisibility(View.VISIBLE);
    }

    private void hideDoubtBtns() {
        btnDoubt.setVisibility(View.GONE);
        ivBtnDoubtSP.setVisibility(View.GONE);
    }

    /**
     * Same phone-or-tablet choice as showDoubtBtn. The finish button is shown by setStuff or
     * onPageChange and hidden in review.
     */
    private void showFinishBtn() {
        if(isPhone)
            llFinishExamBtnSP.setVisibility(View.VISIBLE);
        else
            btnFinish.setVisibility(View.VISIBLE);
    }

    private void hideFinishBtns() {
        btnFinish.setVisibility(View.GONE);
        llFinishExamBtnSP.setVisibility(View.GONE);
    }


    /**
     * Logs the self-evaluation score of each open-answer question, using the exam position - 1 as
     * the classification index and the answer stored under the question id.
     */
    private void DEBUGshowOpenAnswerScores() throws JSONException {
        log.i("DEBUGshowOpenAnswerScores()");

        ExamAnswerSH examAnsHelper = new ExamAnswerSH(getAppCtx());
        examAnsHelper.open();

        HashMap<String, ExamAnswer> answers = examAnsHelper.getAnswers(examId, cup.userId, cup.packId);
        ArrayList<Float> classifications = getClassifications();

        for (Question q : questions) {

            if (q.getType().equals("ab")) {
                int j = q.getPosition() - 1;

                ExamAnswer ans = answers.get(q.getId());
                float score = getSelfEvalOpenAnswerScore(ans.getAnswerJson(), classifications.get(j), q.getAnswerJson());

                log.i("OpenAnswer questions - pos: " + q.getPosition() + " score: " + score);
            }
        }

        examAnsHelper.close();
    }

    /**
     * Converts minutes to milliseconds in int arithmetic. Example: 45 gives 2,700,000. Values
     * above 35,791 minutes go past Integer.MAX_VALUE and overflow.
     */
    private static int getTotalTime(int timeLimitFromApi) {
        return timeLimitFromApi * 60 * 1000;
    }

    /**
     * Needs the fragment to be attached, since getActivity() is used without a null check.
     */
    private Context getAppCtx() {
        return getActivity().getApplicationContext();
    }

    /**
     * Keeps the open-answer questions whose stored answer has a non-empty "answer" field, in the
     * order the helper returns them. It depends on allExamAnswers being loaded.
     */
    private ArrayList<Question> getAnsweredOAQuestions(ExamSH examHelper) {
        ArrayList<Question> ansQuestions = new ArrayList<Question>();
        ArrayList<Question> oaQuestions = examHelper.getOpenAnswerQuestions(examId);
        for (Question q : oaQuestions) {

            ExamAnswer ans = allExamAnswers.get(q.getId());
            if (!isOpenAnswerEmpty(ans)) {
                ansQuestions.add(q);
            }
        }
        return ansQuestions;
    }


    /**
     * Self-evaluation marks every page answered. Review marks a page valid only if its stored
     * answer is flagged correct, so a missing answer shows as invalid.
     */
    private void setIndicator() {
        if (isInSelfEval) {
            int i = 0;
            for (Question question: questions) {
                setStateToPage(i, ANSWERED);
                i++;
            }



        } else if (review_mode) {
            ExamAnswerSH eah = new ExamAnswerSH(getActivity());
            eah.open();
                for (int i = 0; i < questions.size(); i++) {
                    ExamAnswer examAnswer = eah.getAnswer(examId, cup.userId, cup.packId, questions.get(i).getId());

                    if (examAnswer != null && examAnswer.isCorrect()) {
                        setStateToPage(i, VALID_ANSWER);
                    } else {
                        setStateToPage(i, INVALID_ANSWER);
                    }
                }
            eah.close();

        } else {
            ExamAnswerSH eah = new ExamAnswerSH(getActivity());
            eah.open();
                for (int i = 0; i < questions.size(); i++) {
                    ExamAnswer examAnswer = eah.getAnswer(examId, cup.userId, cup.packId, questions.get(i).getId());

                    setStateToPage(i, NOT_ANSWERED);

                    if (examAnswer != null) {
                        if (!examAnswer.getAnswerJson().equals("")) {
                            setStateToPage(i, ANSWERED);
                            addToIntArrayIfNotExist(answeredQuestions, i);
                        }

                        if (examAnswer.isMarkedAsDoubt()) {
                            setStateToPage(i, CHECK_LATER);
                            addToIntArrayIfNotExist(checkLaterQuestions, i);
                        }
                    }
                }
            eah.close();
        }
    }


    /**
     * pos is a pager index, not the question's exam position; in self-evaluation these differ.
     */
    private void setStateToPage(int pos, int state) {
        eiIndicator.setStatus(pos, state);
    }


    /**
     * Shows the loader with a progress message and raises isDownloadingResources before starting,
     * so the finish event that follows runs setStuff again.
     */
    private void startDnlMissingResources(ArrayList<Resource> missingResources) {

        //Only the resources that are not on the device yet are downloaded
        UtilLoader.showLoader(getActivity().getApplicationContext(), true, ivLoader);
        tvMessage.setText("A descarregar os recursos do exame...");
        rlLoader.setVisibility(View.VISIBLE);

        isDownloadingResources = true;

        // As in SummaryDetailFragment: handed to the main download thread only when it is running.
        if (!ThreadDownload.isMainDownloadThreadRunning)
            ThreadDownload.downloadResources(getActivity().getApplicationContext(), missingResources);
        else
            UtilResourceDownload.startDnlMissingResources(missingResources);

    }

    /**
     * EventBus calls onEventMainThread methods on the main thread, so the views can be changed
     * here. The flag is cleared before setStuff, which means a second finish event is ignored.
     * setStuff then checks again for missing resources.
     */
    public void onEventMainThread(ResourcesDnlFinishedEvent event) {
        log.i("onEvent(ResourcesDnlFinishedEvent) - received ResourcesDnlFinishedEvent!!!!");

        if(!isDownloadingResources) {
            log.i("onEventMainThread(ResourcesDnlFinishedEvent) - isDownloadingResources is false, so i want do anything");
            return;
        }

        isDownloadingResources = false;
        rlLoader.setVisibility(View.GONE);
        UtilLoader.showLoader(getActivity().getApplicationContext(), false, ivLoader);
        setStuff();
    }


    /**
     * Leads to the same confirmation dialog as the finish buttons, not to finishing directly.
     */
    public void onEventMainThread(CloseExamEvent event) {
        try {
            finishBtnClicked();
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "onEventMainThread() - ERROR, exception: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }

    }


    /**
     * Adds the reported progress to the base message only while this fragment's own download is
     * running.
     */
    public void onEventMainThread(ProgressUpdateEvent event) {

        if(isDownloadingResources) {
            String message = "A descarregar os recursos do exame... ";
            message += event.getProgress();
            tvMessage.setText(message);
        }

    }


    /**
     * Opens the clicked image full-size in ImageActivity, using the path taken from the event.
     */
    public void onEventMainThread(ImageClickedEvent event) {

        log.i("onImageClickedEvent() - path: "+event.getPath());

        Intent i = ImageActivity.getIntent(getActivity(), event.getPath());
        startActivity(i);
    }


    /**
     * The answer is taken to belong to the page currently on screen. A doubt mark keeps its
     * CHECK_LATER status; otherwise the page shows ANSWERED.
     */
    public void onEventMainThread(QuestionAnsweredEvent event) {

        log.i("onEvent(QuestionAnsweredEvent)");
        addToIntArrayIfNotExist(answeredQuestions, mPager.getCurrentItem());
        if(checkLaterQuestions.contains(mPager.getCurrentItem())) {
            setStateToPage(mPager.getCurrentItem(), CHECK_LATER);
        } else {
            setStateToPage(mPager.getCurrentItem(), ANSWERED);
        }
    }


    /**
     * Same effect as the QuestionAnsweredEvent handler, reached by a direct call: ANSWERED is set
     * first and then replaced by CHECK_LATER if the page is marked.
     */
    public void setCurrentQuestionAsAnswered() {
        addToIntArrayIfNotExist(answeredQuestions, mPager.getCurrentItem());
        setStateToPage(mPager.getCurrentItem(), ANSWERED);
        if(checkLaterQuestions.contains(mPager.getCurrentItem())) {
            setStateToPage(mPager.getCurrentItem(), CHECK_LATER);
        }
    }


    /**
     * Resolves a color resource through Utils with the application context.
     */
    private int getColor(int colorId) {
        return Utils.getColor(getActivity().getApplicationContext(), colorId);
    }




    @Override
    public void onResumeFragment() {
        Show.i(TAG, "onResumeFragment()");
        setActionBarNavDrawer();
    }

    /**
     * Review allows the navigation drawer and shows a back button. The other modes turn the drawer
     * off and reset the action bar. The title, background and selected drawer row are the same in
     * every mode.
     */
    private void setActionBarNavDrawer() {

        if(review_mode) {
            Utils.enableNavigationDrawer(getActivity(), true);
            UtilActionBar.showBackButton(getActivity());
        } else {
            Utils.enableNavigationDrawer(getActivity(), false);
            UtilActionBar.reset(getActivity());
        }

        UtilActionBar.changeActionBarBackground(getActivity(), R.drawable.actionbar_background_dashboard);
        UtilActionBar.enableActionBarPadding(getActivity(), false);
        Utils.setSelectedGeneralRow(getActivity(), NavDrawerFragment.GENERAL_ROW_EXAMS);

        UtilActionBar.setActionBarTitle(getActivity(), "PROVA");
    }


    /**
     * Each branch only opens a dialog; the actual finishing happens when the user confirms.
     */
    private void finishBtnClicked() throws JSONException {

        if(!isInSelfEval)
            showDialogFinishExam();
        else
            showDialogFinishSelfEval();
    }

    /**
     * The warning text is used if any page is marked as a doubt or fewer pages are answered than
     * exist; for example, 9 answered out of 10 gives the warning. "No" only closes the dialog and
     * the session goes on.
     */
    private void showDialogFinishExam() {

        String title = "Entregar prova";
        String message = "Tens a certeza que queres terminar a prova?";

        if (checkLaterQuestions.size() > 0 || answeredQuestions.size() < questions.size()) {
            message = "Não respondeste a todas as perguntas e/ou tens dúvidas em algumas questões.\n\n" +
                    "Tens a certeza que queres terminar a prova?";
        }

        String yes = "Sim";
        String no = "Não";

        DialogInterface.OnClickListener yesButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    finishExam();

                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "showDialogFinishExam() - ERROR, json exception was thrown: " + e.toString();
                    Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
                }
            }
        };

        DialogInterface.OnClickListener noButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, yesButtonClicked)
                .setNegativeButton(no, noButtonClicked);
        builder.show();
    }


    /**
     * Unlike the exam dialog, the text never changes, since self-evaluation has no unanswered or
     * doubt tracking.
     */
    private void showDialogFinishSelfEval() {

        String title = "Entregar autoavaliação da prova";
        String message = "Tens a certeza que queres terminar a autoavaliação?";

        String yes = "Sim";
        String no = "Não";

        DialogInterface.OnClickListener yesButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    finishSelfEval();

                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "showDialogFinishExam() - ERROR, json exception was thrown: " + e.toString();
                    Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
                }
            }
        };

        DialogInterface.OnClickListener noButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, yesButtonClicked)
                .setNegativeButton(no, noButtonClicked);
        builder.show();
    }

    /**
     * Scores every question and, through getQuestionScoreAndSaveStats, marks correct answers and
     * subcategories to review. It then stores progress and decides whether a self-evaluation step
     * follows. Example: a total of 13.6 is stored as 14, and 754,321 ms elapsed is stored as 754
     * s.
     */
    private void finishExam() throws JSONException {
        log.i("finishExam()");
        float total_score = 0;

        ExamAnswerSH examAnswerHelper = new ExamAnswerSH(getActivity());
        examAnswerHelper.open();

        ArrayList<Float> classifications = getClassifications();
        // Starts an empty set that getQuestionScoreAndSaveStats fills while the loop runs.
        scatIdsToReviewSet = new HashSet<SubCatId>();

        for (int i = 0; i < questions.size(); i++) {

            ExamAnswer examAnswer = examAnswerHelper.getAnswer(examId, cup.userId, cup.packId, questions.get(i).getId());
            // A question with no stored answer is scored as the empty string, which
            // getQuestionScore turns into 0.
            if (examAnswer == null) {
                examAnswer = new ExamAnswer();
                examAnswer.setAnswerJson("");
            }

            total_score += getQuestionScoreAndSaveStats(questions.get(i), examAnswer.getAnswerJson(), questions.get(i).getAnswerJson(), classifications.get(i), exam.getClassificationsJson());
        }


        scatIdsToReview = new ArrayList<SubCatId>(scatIdsToReviewSet);

        // The answers are loaded again after scoring, because canGoToSelfEvalScreen decides from
        // allExamAnswers.
        allExamAnswers = examAnswerHelper.getAnswers(examId, cup.userId, cup.packId);

        examAnswerHelper.close();


        boolean canGoToSelfEvalScreen = canGoToSelfEvalScreen();


        ExamProgressSH examProgHelper = new ExamProgressSH(getActivity());
        examProgHelper.open();

        //Important, exit time is given in seconds
        ExamProgress examProg = new ExamProgress(cup.userId, examId, cup.packId, Math.round(total_score), (int) this.elapsedTime / 1000);


        String startDateStr = Utils.getTimestampInSeconds(date_start.getTime());
        examProg.setStartDate(startDateStr);

        // The progress row stays open, so finishSelfEval can add the open-answer points to it
        // later. Only when no self-evaluation follows are all exams closed and a history row
        // saved.
        examProg.setOpen(true);
        examProgHelper.insertOrUpdate(examProg);


        //If you are answering to a selfEvaluation screen, progress will be updated again after it finishes
        //If you are not going to a selfeval screen, the sessions was finished here, and this must be saved on ExamHistory
        if (!canGoToSelfEvalScreen) {
            examProgHelper.setAllExamsAsClosed();
        }
        examProgHelper.close();


        if (!canGoToSelfEvalScreen) {
            saveExamSession(Math.round(total_score), startDateStr);
        }


        // Pops this fragment before opening the next screen, so the back button does not return to
        // a finished exam.
        getFragmentManager().popBackStack();

        if (canGoToSelfEvalScreen) {
            UtilNavigation.startExamProgFragSelfEval(getActivity(), examId, scatIdsToReview, isToClose);
        } else {
            // With no limit, totalTimeMs is 0 and formatTime shows "--" as the limit.
            String tempoLimite = formatTime(totalTimeMs);
            String tempoGasto = formatTime(elapsedTime);
            // Overtime only makes sense with a limit; with no limit, totalTimeMs is 0.
            boolean isOvertime = (totalTimeMs > 0 && elapsedTime > totalTimeMs);

            UtilNavigation.startExamFinishedFragment(getActivity(), examId, tempoGasto, tempoLimite, isOvertime, scatIdsToReview);
        }
    }


    /**
     * Adds open-answer points to the score that finishExam stored. Example: 3 of 4 topics chosen
     * on a question worth 20 gives 75% and 15 points; a stored 14 becomes 29. It then closes the
     * progress, saves the history row and shows the finished screen.
     */
    private void finishSelfEval() throws JSONException {
        log.i("finishSelfEval()");
        float totalOpenAnswersScore = 0;

        ArrayList<Float> classifications = getClassifications();

        ExamAnswerSH examAnsHelper = new ExamAnswerSH(getAppCtx());
        examAnsHelper.open();

        HashMap<String, ExamAnswer> answers = examAnsHelper.getAnswers(examId, cup.userId, cup.packId);


        //Without a list from the arguments, the subcategories to review are computed again
        if (scatIdsToReview != null) {
            scatIdsToReviewSet = new HashSet<SubCatId>(this.scatIdsToReview);
        } else {
            scatIdsToReviewSet = getSubCatsToReview();
        }

        ArrayList<Integer> percentages = new ArrayList<Integer>();

        for (Question q : questions) {

            // questions holds only the open-answer subset here, so the classification is found by
            // exam position, not by list index.
            int j = q.getPosition() - 1;

            // Every question here passed getAnsweredOAQuestions, so an answer exists for each id
            // unless the stored answers changed since setStuff.
            ExamAnswer ans = answers.get(q.getId());
            float questionValue = classifications.get(j);

            float percentage = getPercentageOfSelTopics(ans.getAnswerJson(), q.getAnswerJson());
            float score = (percentage / 100) * questionValue;

            // (percentage / 100) × value equals value only at 100%, so only questions where every
            // topic was chosen are flagged correct.
            if (score == questionValue)
                examAnsHelper.setCorrect(cup.userId, cup.packId, examId, q.getId(), true);

            log.i("OpenAnswer questions - pos: " + q.getPosition() + " score: " + score);



            totalOpenAnswersScore += score;

            // Under half of the question value flags the subcategory, the same rule finishExam
            // uses.
            tryToSetAsToReview(q.getSubCategoryId(), score, classifications.get(j));

            // One rounded percentage per question, in the same order as questions, for
            // sendSelfEvalEvents.
            percentages.add(Math.round(percentage));
        }

        examAnsHelper.close();

        //Sending the percentage of each open answer question
        sendSelfEvalEvents(percentages);

        scatIdsToReview = new ArrayList<SubCatId>(scatIdsToReviewSet);

        int totalOAScoreInt = Math.round(totalOpenAnswersScore);

        ExamProgressSH examProgHelper = new ExamProgressSH(getActivity().getApplicationContext());
        examProgHelper.open();
            ExamProgress examProg = examProgHelper.get(cup.userId, examId, cup.packId);
            // Both parts are rounded separately; the exam part was already rounded when finishExam
            // stored it.
            int newTotalScore = examProg.getScore() + totalOAScoreInt;
            examProg.setScore(newTotalScore);
            examProg.setOpen(false);

            examProgHelper.insertOrUpdate(examProg);

            //Finishing all exams because only one exam at a time can be on 'open'
            examProgHelper.setAllExamsAsClosed();
        examProgHelper.close();


        saveExamSession(newTotalScore, ""+examProg.getStartDate());

        // The stored time is in seconds; finishExam wrote the elapsed seconds when the exam was
        // handed in.
        int examProgTimeMs = examProg.getTime() * 1000;

        String tempoGasto = formatTime(examProgTimeMs);
        String tempoLimite = formatTime(totalTimeMs);
        boolean isOvertime = (totalTimeMs > 0 && examProgTimeMs > totalTimeMs);


        getFragmentManager().popBackStack();
        UtilNavigation.startExamFinishedFragment(getActivity(), examId, tempoGasto, tempoLimite, isOvertime, scatIdsToReview);
    }

    /**
     * percentages.get(i) is matched to the i-th question, which holds because finishSelfEval added
     * one percentage per question in the same loop.
     */
    private void sendSelfEvalEvents(ArrayList<Integer> percentages) {
        log.i("sendSelfEvalEvents() - percentages size: " + percentages);

        // Taken here, as the thread may run after the fragment has been popped and detached.
        final Activity activity = getActivity();
        //Sending googalytics events on Thread
        Thread thread = new Thread() {
            public void run() {
                sendSelfEvalEventsThread(activity, percentages);
            }
        };
        thread.start();
    }

    /**
     * Runs on a background thread and reads the questions, exam and pack fields; the subcategory
     * helper is opened and closed on that thread. The label has the same format as the doubt
     * event.
     */
    private void sendSelfEvalEventsThread(Activity activity, ArrayList<Integer> percentages) {

        SubCategorySH scatHelper = new SubCategorySH(activity.getApplicationContext());
        scatHelper.open();

        int i = 0;
            for (Question q : questions) {

                SubCategory scat = scatHelper.get(q.getSubCategoryId());
                String label = exam.getTitle() + " - " + scat.getName() + " - " + q.getId();

                UtilAnalytics.sendEvent(activity, pack.getName(), "self_eval", label, percentages.get(i));
                PEApp.trackAction(activity.getApplicationContext(), pack.getName(), "self_eval", label, ""+String.valueOf(percentages.get(i)));

                i++;
            }
        scatHelper.close();
    }

    /**
     * Computes the weak subcategories again from all exam questions, since the local questions
     * list hides the field. Open answers score 0 in getQuestionScore, so their subcategories are
     * added whenever their classification is above 0. If classifications cannot be parsed, an
     * empty set is returned.
     */
    private HashSet<SubCatId> getSubCatsToReview() {
        log.i("getSubCatsToReview()");
        ExamAnswerSH examAnswerHelper = new ExamAnswerSH(getAppCtx());
        ExamSH examHelper = new ExamSH(getAppCtx());
        examAnswerHelper.open();
        examHelper.open();



        ArrayList<Question> questions = examHelper.getQuestions(examId);

        ArrayList<Float> classifications = null;
        try {
            classifications = getClassifications();
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "getSubCatsToReview() - ERROR, jsonException: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }



        HashSet<SubCatId> scatIdsToReviewSet ;
        if (classifications == null) {

            String msg = "getSubCatsToReview() - ERROR, classifications came null, will return an empty array.";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));

            scatIdsToReviewSet = new HashSet<SubCatId>();
        } else {
            scatIdsToReviewSet = new HashSet<SubCatId>();


            for (int i = 0; i < questions.size(); i++) {

                ExamAnswer examAnswer = examAnswerHelper.getAnswer(examId, cup.userId, cup.packId, questions.get(i).getId());
                if (examAnswer == null) {
                    examAnswer = new ExamAnswer();
                    examAnswer.setAnswerJson("");
                }


                float questionScore = 0;
                try {
                    questionScore = getQuestionScore(questions.get(i), examAnswer.getAnswerJson(), questions.get(i).getAnswerJson(), classifications.get(i), exam.getClassificationsJson());


                    log.i("Regular questions - pos: " + questions.get(i).getPosition() + " questionScore: " + questionScore);

                    // Example: a question worth 10 with a score of 4.5 is below 5, so its
                    // subcategory is flagged; a score of 5 is not.
                    if (questionScore < (classifications.get(i) / 2)) {
                        SubCatId s = new SubCatId(questions.get(i).getSubCategoryId());
                        scatIdsToReviewSet.add(s);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "getSubCatsToReview() - ERROR, jsonException: " + e.toString();
                    Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
                }


            }

            examAnswerHelper.close();
            examHelper.close();
        }
        return scatIdsToReviewSet;
    }


    /**
     * Gives "--" for 0 or negative values; otherwise h:m:s with hours not wrapped at 24. Example:
     * 5,400,000 ms gives "01:30:00".
     */
    private static String formatTime(long ms) {

        String time = "--";

        if (ms > 0) {
            long secondsToShow = (ms / 1000) % 60;
            long minutesToShow = (ms / (60 * 1000)) % 60;
            long hoursToShow = (ms / (60 * 60 * 1000));

            time = String.format("%02d:%02d:%02d", hoursToShow, minutesToShow, secondsToShow);
        }
        return time;
    }


    /**
     * Gives the same text as formatTime for the same value.
     */
    private static String getElapsedTimeString(long elapsedTime) {
        String tempoGasto = "--";
        if (elapsedTime > 0) {
            long secondsToShow = (elapsedTime / 1000) % 60;
            long minutesToShow = (elapsedTime / (60 * 1000)) % 60;
            long hoursToShow = (elapsedTime / (60 * 60 * 1000));

            tempoGasto = String.format("%02d:%02d:%02d", hoursToShow, minutesToShow, secondsToShow);
        }
        return tempoGasto;
    }


    /**
     * Returns true at the first open-answer question whose stored answer is not empty, so a
     * self-evaluation screen follows only when there is something to grade.
     */
    private boolean canGoToSelfEvalScreen() {

        boolean hasOpenAnswer = false;

        for (Question q : questions) {

            if (q.getType().equals("ab")) {

                if (!isOpenAnswerEmpty(allExamAnswers.get(q.getId()))) {
                    hasOpenAnswer = true;
                    break;
                }
            }
        }

        return hasOpenAnswer;
    }


    /**
     * Null answers, null or empty JSON, an empty "answer" field and JSON that cannot be parsed all
     * count as empty. A parse failure is also reported to Crashlytics.
     */
    private boolean isOpenAnswerEmpty(ExamAnswer examAnswer) {

        boolean isEmpty = true;
        if (examAnswer != null) {

            String answerJson = examAnswer.getAnswerJson();


            //Caution, here most be js string of js objects
            if (answerJson != null && !answerJson.equals("")) {
                try {
                    // The stored JSON must be an object with a string "answer"; a missing key
                    // throws and ends up in the catch below, so the answer counts as empty.
                    if (!(new JSONObject(examAnswer.getAnswerJson())).getString("answer").equals("")) {
                        isEmpty = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "isOpenAnswerEmpty() - ERROR, exception caught: " + e.toString();
                    Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
                }

            }
        }
        return isEmpty;
    }


    /**
     * Entry i belongs to the question at exam position i + 1, which is why callers index it by
     * list index in full exams and by getPosition() - 1 in self-evaluation. Each "classification"
     * string is parsed as a float.
     */
    private ArrayList<Float> getClassifications() throws JSONException {
        ArrayList<Float> classifications = new ArrayList<Float>();

        JSONArray cjs = new JSONArray(exam.getClassificationsJson());

        for (int i = 0; i < cjs.length(); i++) {
            classifications.add(Float.parseFloat(cjs.getJSONObject(i).getString("classification")));
        }
        return classifications;
    }


    /**
     * A score below half the value marks the subcategory to review, both stored and in
     * scatIdsToReviewSet. Only an exactly full score marks the answer correct, which review mode
     * then shows as VALID_ANSWER. Scores in between store nothing.
     */
    private float getQuestionScoreAndSaveStats(Question question, String userAnswer, String correctAnswer, float questionClassification, String classifsJson) throws JSONException {
        float questionScore = getQuestionScore(question, userAnswer, correctAnswer, questionClassification, classifsJson);


        if (questionScore < (questionClassification / 2)) {

            SubCatProgressSH scpHelper = new SubCatProgressSH(getActivity());
            scpHelper.open();
                scpHelper.setAsToReview(cup.userId, cup.packId, question.getSubCategoryId(), true);
            scpHelper.close();


            SubCatId scatId = new SubCatId(question.getSubCategoryId());
            scatIdsToReviewSet.add(scatId);

        } else {
            if (questionScore == questionClassification) {
                ExamAnswerSH helper = new ExamAnswerSH(getAppCtx());
                helper.open();
                    helper.setCorrect(cup.userId, cup.packId, examId, question.getId(), true);
                helper.close();
            }
        }
        return questionScore;
    }


    /**
     * The empty-answer check comes first, so no scorer is ever given "" to parse. Type codes with
     * no branch, and open answers, score 0 here.
     */
    private float getQuestionScore(Question question, String userAnswer, String correctAnswer, float questionClassification, String classifsJson) throws JSONException {

        String questionType = question.getType();

        float questionScore = 0;

        if (userAnswer.equals("")) {
            questionScore = 0;

        } else if (questionType.equals("em")) {
//            multiple choice
            questionScore = getScoreMultipleChoice(questionClassification, userAnswer, correctAnswer);

        } else if (questionType.equals("as")) {
//            "Associar colunas"
            questionScore = getScoreMatch(questionClassification, userAnswer, correctAnswer);


        } else if (questionType.equals("vf")) {
//            "true-false"
            questionScore = getScoreTrueFalse(questionClassification, userAnswer, correctAnswer);


        } else if (questionType.equals("rd")) {
//            Direct Answer question
            JSONArray subClassifs = getSubClassifs(classifsJson, question.getPosition());
            // Direct answers use per-item sub-classifications from the exam JSON instead of
            // splitting the question value evenly.
            questionScore = getScoreDirectAnswer(subClassifs, userAnswer, correctAnswer);


        } else if (questionType.equals("es")) {
            questionScore = getScoreSpaces(questionClassification, userAnswer, correctAnswer);


        } else if (questionType.equals("or")) {
            questionScore = getScoreOrder(questionClassification, userAnswer, correctAnswer);

        } else if (questionType.equals("ab")) {
//            "open answer"
            questionScore = 0;
        }

        return questionScore;
    }


    /**
     * Full value or nothing. The correct index is the first option whose "value" is "verdadeiro",
     * and it is compared as a string with the first element of the user's array. Example: correct
     * option at index 2 and user answer ["2"] gives the full value. With no such option the index
     * stays "" and only a "" answer would match.
     */
    private float getScoreMultipleChoice(float questionValue, String userAnswer, String correctAnswer) throws JSONException {
        float score = 0;
        JSONArray correctAnswerJson = new JSONArray(correctAnswer);

        JSONArray userAnswerJson = new JSONArray(userAnswer);
        String correctAnswerIndex = "";
        for (int i = 0; i < correctAnswerJson.length(); i++) {
            if (correctAnswerJson.getJSONObject(i).get("value").equals("verdadeiro")) {
                correctAnswerIndex = "" + i;
                break;
            }
        }

        if (userAnswerJson.length() > 0) {
            if (correctAnswerIndex.equals(userAnswerJson.getString(0))) {
                score = questionValue;
            }
        }

        return score;
    }


    /**
     * Each left item's expected match is the first entry of its "value" array, and each matching
     * position earns value / item count. Example: value 12 with 4 items and 3 correct gives 9. A
     * user array longer than the left list makes correctAnswers.get throw
     * IndexOutOfBoundsException, which is not caught here.
     */
    private float getScoreMatch(float questionValue, String userAnswer, String correctAnswer) throws JSONException {
        float score = 0;
        JSONObject correctAnswerJson = new JSONObject(correctAnswer);
        JSONArray userAnswerJson = new JSONArray(userAnswer);
        ArrayList<String> correctAnswers = new ArrayList<String>();

        JSONArray correctAnswerJsonLeft = correctAnswerJson.getJSONArray("left");
        float itemValue = (questionValue / correctAnswerJsonLeft.length());
        for (int i = 0; i < correctAnswerJsonLeft.length(); i++) {
            String val = correctAnswerJsonLeft.getJSONObject(i).getJSONArray("value").getString(0);
            correctAnswers.add(val);
        }

        for (int i = 0; i < userAnswerJson.length(); i++) {
            String userAnwser = userAnswerJson.getString(i);
            if (userAnwser.equals(correctAnswers.get(i))) {
                score += itemValue;
            }
        }

        return score;
    }


    /**
     * Stored answers "verdadeiro" and "falso" become "true" and "false" so they can be compared
     * with the user's strings position by position. Example: value 10 with 5 statements and 4
     * matching gives 8.
     */
    private float getScoreTrueFalse(float questionValue, String userAnswer, String correctAnswer) throws JSONException {
        float score = 0.0f;
        JSONArray correctAnswerJson = new JSONArray(correctAnswer);
        JSONArray userAnswerJson = new JSONArray(userAnswer);

        float itemValue = questionValue / correctAnswerJson.length();
        ArrayList<String> correctAnswers = new ArrayList<String>();
        for (int i = 0; i < correctAnswerJson.length(); i++) {
            String val = correctAnswerJson.getJSONObject(i).getString("value");
            if (val.equals("verdadeiro")) {
                val = "true";
            }
            if (val.equals("falso")) {
                val = "false";
            }

            correctAnswers.add(val);
        }


        for (int i = 0; i < userAnswerJson.length(); i++) {
            String userAnwser = userAnswerJson.getString(i);
            if (userAnwser.equals(correctAnswers.get(i))) {
                score += itemValue;
            }
        }

        return score;
    }


    /**
     * Each item accepts any string from its "value" list, using an exact, case-sensitive match,
     * and adds the sub-classification at the same index. Example: sub-classifications ["2","3"]
     * with only the second item matched gives 3. IndexOutOfBoundsException is logged and the item
     * adds nothing.
     */
    private float getScoreDirectAnswer(JSONArray subClassifs, String userAnswer, String correctAnswer) throws JSONException {
        float score = 0;
        JSONArray correctAnswerJson = new JSONArray(correctAnswer);
        JSONArray userAnswerJson = new JSONArray(userAnswer);
        ArrayList<ArrayList<String>> correctAnswerArr = new ArrayList<ArrayList<String>>();

        for (int i = 0; i < correctAnswerJson.length(); i++) {
            JSONArray val = correctAnswerJson.getJSONObject(i).getJSONArray("value");
            ArrayList<String> in = new ArrayList<String>();

            for (int j = 0; j < val.length(); j++) {
                String in_val = val.getString(j);
                in.add(in_val);
            }

            correctAnswerArr.add(in);
        }


        for (int i = 0; i < userAnswerJson.length(); i++) {
            String userAnwser = userAnswerJson.getString(i);

            try {
                if (correctAnswerArr.get(i).contains(userAnwser)) {
                    String subClassifStr = subClassifs.getString(i);
                    float subClassif = Float.parseFloat(subClassifStr);
                    score += subClassif;
                }
            } catch (IndexOutOfBoundsException e) {
                log.e("[getScoreDirectAnswer] "+e.getLocalizedMessage());
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }


        return score;
    }


    /**
     * Same per-position split as the other scorers, but only the first accepted value of each gap
     * counts, compared exactly.
     */
    private float getScoreSpaces(float questionValue, String userAnswer, String correctAnswer) throws JSONException {

        float score = 0;
        JSONArray correctAnswerJson = new JSONArray(correctAnswer);
        JSONArray userAnswerJson = new JSONArray(userAnswer);

        float itemValue = (questionValue / correctAnswerJson.length());
        ArrayList<String> correctAnswers = new ArrayList<String>();
        for (int i = 0; i < correctAnswerJson.length(); i++) {
            String val = correctAnswerJson.getJSONObject(i).getJSONArray("value").getString(0);
            correctAnswers.add(val);
        }

        for (int i = 0; i < userAnswerJson.length(); i++) {
            String userAnwser = userAnswerJson.getString(i);
            if (userAnwser.equals(correctAnswers.get(i))) {
                score += itemValue;
            }
        }

        return score;
    }


    /**
     * Each position earns value / item count when the user's entry there equals the expected
     * "value". Example: value 8 with 4 items and 2 in place gives 4.
     */
    private float getScoreOrder(float questionValue, String userAnswer, String correctAnswer) throws JSONException {
        float score = 0;
        JSONArray correctAnswerJson = new JSONArray(correctAnswer);
        JSONArray userAnswerJson = new JSONArray(userAnswer);

        float itemValue = (questionValue / correctAnswerJson.length());

        ArrayList<String> correctAnswers = new ArrayList<String>();
        for (int i = 0; i < correctAnswerJson.length(); i++) {
            String val = correctAnswerJson.getJSONObject(i).getString("value");
            correctAnswers.add(val);
        }


        for (int i = 0; i < userAnswerJson.length(); i++) {
            String userAnwser = userAnswerJson.getString(i);
            if (userAnwser.equals(correctAnswers.get(i))) {
                score += itemValue;
            }
        }

        return score;
    }


    /**
     * position is 1-based, so entry position - 1 of the classifications array holds the question's
     * "subclassifications". The casts expect an object holding an array.
     */
    private JSONArray getSubClassifs(String classifsJson, int position) throws JSONException {

        JSONArray classifs = new JSONArray(classifsJson);
        return (JSONArray) ((JSONObject) classifs.get(position - 1)).get("subclassifications");
    }


    /**
     * Same below-half rule as getQuestionScoreAndSaveStats, but it never marks an answer correct;
     * finishSelfEval does that itself.
     */
    private void tryToSetAsToReview(String subCatId, float questionScore, float questionClassif) {
        if (questionScore < (questionClassif / 2)) {

            SubCatProgressSH scpHelper = new SubCatProgressSH(getActivity());
            scpHelper.open();
                scpHelper.setAsToReview(cup.userId, cup.packId, subCatId, true);
            scpHelper.close();


            SubCatId scatIdObj = new SubCatId(subCatId);
            scatIdsToReviewSet.add(scatIdObj);
        }
    }


    /**
     * Example: 60% of a question worth 10 gives 6.
     */
    private float getSelfEvalOpenAnswerScore(String answerJson, float questionValue, String originalTopicsJson) throws JSONException {

        return (getPercentageOfSelTopics(answerJson, originalTopicsJson) / 100) * questionValue;
    }


    /**
     * Counts "topics" entries that parse to exactly 1; entries that do not parse are logged and
     * count as not chosen. The divisor is the number of topics in the question's own answer JSON.
     * Example: 5 topics with [1,0,1,"x",1] gives 3/5 × 100 = 60. With 0 topics the float division
     * gives NaN or infinity.
     */
    private float getPercentageOfSelTopics(String answerJson, String originalTopicsJson) throws JSONException {

        JSONArray origTopics = new JSONArray(originalTopicsJson);
        int totalTopics = origTopics.length();
        JSONArray topicsJsonArray = (new JSONObject(answerJson)).getJSONArray("topics");
        int chosenThemes = 0;

        for (int i = 0; i < topicsJsonArray.length(); i++) {

            int isChosen = 0;

            try {
                String isChosenStr = topicsJsonArray.getString(i);

                isChosen = Integer.valueOf(isChosenStr);
            } catch (Exception e) {

                if (topicsJsonArray.getString(i) == null) {
                    log.i("getSelfEvalOpenAnswerScore() - An exception was thrown because topic is null!");
                } else {
                    log.i("getSelfEvalOpenAnswerScore() - An exception was thrown because topic is :'" + topicsJsonArray.getString(i) + "'");
                }

            }


            if (isChosen == 1) {
                chosenThemes++;
            }
        }
        float percentage = (float) chosenThemes / totalTopics * 100;

        return percentage;
    }


    /**
     * Removing the timer callback stops the ticks from writing to the chronometer after its view
     * is gone; ButterKnife.reset clears the injected view fields.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);

        timerHandler.removeCallbacks(timerRunnable);
    }


    /**
     * Unregisters the EventBus subscription made in initializeStuff. Because it is done here and
     * not in onDestroyView, events can still arrive while the fragment has no view.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        log.i("onDestroy()");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only logs; the timer keeps running until onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();
        log.i("onPause()");
    }

}
