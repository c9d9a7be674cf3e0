/*
 * Screen that brings the current pack's contents up to date before opening MainActivity. Setup
 * either requests user data from the server first or goes straight to startLoadingPack, which
 * builds a queue of parts whose local and server versions differ. downloadStuff requests the head
 * of that queue; each success callback removes the part, records the new version and calls
 * downloadStuff again until the queue empties. Wheel progress is shared state moved by
 * downloadStuff, the parse event, the resources callbacks and a Timer creeping toward a cap;
 * failures show the no-connection screen or a retry dialog.
 */
package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.eventbus.PartParseStartedEvent;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.threads.ThreadDownload;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilLoader;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.views.ProgressWheel;
import pt.pelbelix.exames.webservice.ExamResDnlTask;
import pt.pelbelix.exames.webservice.JacksonResult;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.views.FontTextView;

/**
 * Listens both to the web requests, told apart by an int task id, and to the exam-resources task,
 * so every result comes back through the interface methods at the end of the class.
 */
public class LoadingPackActivity extends Activity implements RequestTaskJackson.RequestableForString, ExamResDnlTask.ResourcesDownloadCallbacks {

// -------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------

    private static final int QUESTIONS = 0;
    /**
     * Part codes held in partsToDownload; downloadStuff and getPartName both switch on them, so a
     * new part needs a case in each.
     */
    private static final int OFFICIAL_EXAMS = 1;
    private static final int MODEL_EXAMS = 2;
    private static final int SUMMARIES = 3;
    private static final int EXAM_RESOURCES = 4;

    /**
     * Added to progress on each timer tick; with ticks every 250 ms the wheel creeps 0.008 per
     * second, about 2.9 degrees, toward the current cap.
     */
    private static final float INCREMENT = 0.002f;
    /**
     * Each non-resource part's share of the wheel is split between parsing and downloading; with 4
     * parts, partShare 0.25 gives 0.175 for the download and 0.075 for the parse.
     */
    private static final float PART_PARSE_SHARE = 0.3f;
    private static final float PART_DOWNLOAD_SHARE = 0.7f;

// -------------------------------------------------------------------------
// Variables
// -------------------------------------------------------------------------

    CrashLog log = CrashLog.build(LoadingPackActivity.class.getSimpleName());

    @InjectView(R.id.fl_background) FrameLayout flBackground;
    @InjectView(R.id.layout_no_connection) LinearLayout llNoConnection;
    @InjectView(R.id.btn_try_again_connection) TextView btnTryAgainConnection;
    @InjectView(R.id.layout_checking_updates) LinearLayout llCheckingUpdates;
    @InjectView(R.id.iv_spinning_loader) ImageView ivSpinningLoader;
    @InjectView(R.id.tv_msg_checking_updates) TextView tvMsgCheckingUpdates;
    @InjectView(R.id.layout_downloading) RelativeLayout rlDownloading;
    @InjectView(R.id.tv_pack_name) FontTextView tvPackName;
    @InjectView(R.id.pw_spinner) ProgressWheel pwSpinner;
    @InjectView(R.id.tv_message) TextView tvMessage;

    /**
     * Read from the intent extra, and cleared once the user-data request answers or fails, so
     * later retries skip the server check and go straight to loading parts.
     */
    boolean checkUpdatesOnline;
    /**
     * 0 is the no-connection layout, 1 the checking-updates layout and 2 the downloading layout,
     * as mapped in setScreenType.
     */
    int screenType;
    String token;
    CurrentUserPack cup;
    ArrayList<Integer> partsToDownload;
    /**
     * progress is the wheel position from 0 to 1; maxTempProg is the cap the timer may creep up to
     * and never pass.
     */
    float progress = 0;
    float maxTempProg = 0;
    /**
     * Cancelled when the resources part starts, when a new spinner replaces it, and at destroy.
     */
    private Timer mTimer;
    // progress wheel Variables
    private float partShare;
    /**
     * Derived in startSpinner from how many parts are queued when it runs.
     */
    private float downloadPartShare;
    private float parsePartShare;
    // DB Stuff
    private PackSQLiteHelper packHelper;

// -------------------------------------------------------------------------
// Initializing methods
// -------------------------------------------------------------------------

    public static Intent getIntent(final Context actContext, final boolean checkUpdatesOnline) {
        // The flag travels as the "checkUpdatesOnline" extra, which initializeStuff reads back
        // with false as its default.
        final Intent i = new Intent(actContext, LoadingPackActivity.class);
        i.putExtra("checkUpdatesOnline", checkUpdatesOnline);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_pack);
        // Must run after setContentView so the ids resolve, and before initializeStuff, whose
        // background inflation writes into flBackground.
        ButterKnife.inject(this);
        log.i("onCreate()");
        Utils.startCrashlytics(this);
        // initializeStuff opens packHelper and registers with the EventBus before setStuff can
        // start any request that needs them.
        initializeStuff();
        setStuff();
    }

    private void initializeStuff() {
        final Bundle extras = getIntent().getExtras();
        // Without extras the flag keeps its default of false, so no online check happens.
        if (extras != null) {
            checkUpdatesOnline = extras.getBoolean("checkUpdatesOnline", false);
            log.i("initializeStuff() - checkUpdatesOnline: " + checkUpdatesOnline);
        }
        packHelper = new PackSQLiteHelper(getApplicationContext());
        // Kept open for the activity's whole life and closed in onDestroy.
        packHelper.open();
        inflateBackground();
        // Registering lets onEventMainThread receive PartParseStartedEvent on the main thread;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    private void inflateBackground() {
        log.i("inflateBackground()");
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated background is added as a child of flBackground.
        inflater.inflate(R.layout.background, flBackground, true);
    }

    private void startLoader() {
        UtilLoader.showLoader(getApplicationContext(), true, ivSpinningLoader);
    }

    private void stopLoader() {
        UtilLoader.showLoader(getApplicationContext(), false, ivSpinningLoader);
    }

    /**
     * Starts an endless 3-second linear spin on the given image, or clears any running animation
     * to stop it.
     */
    public static void showLoader(Context appContext, boolean isLoading, ImageView loader) {
        if (isLoading) {
            startLoaderAnimation(appContext, loader);
        } else {
            loader.clearAnimation();
        }
    }

    private static void startLoaderAnimation(Context appContext, ImageView loader) {
        final Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.action_bar_loader_one_circle);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        loader.startAnimation(animation);
    }

    @OnClick(R.id.btn_try_again_connection) public void tryAgainConnectionBtnClicked() {
        log.i("tryAgainConnectionBtnClicked() - button pressed!");
        // Same choice as in setStuff; once checkUpdatesOnline is cleared, a retry rebuilds the
        // queue from the stored versions, so parts already saved do not come back.
        if (checkUpdatesOnline && UtilNetwork.isConnected(getApplicationContext())) {
            startUserDataRequest();
        } else {
            startLoadingPack();
        }
    }

// -------------------------------------------------------------------------
// Setup methods
// -------------------------------------------------------------------------

    private void setStuff() {
        cup = Utils.getCurrentUserPack(getApplicationContext());
        // If the pack id or token is missing the error is reported and setup stops here, with no
        // request or loading started.
        if (cup.packId == null) {
            final String msg = "setStuff() - ERROR, current pack id came null, will return";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            return;
        }
        token = Utils.getToken(getApplicationContext());
        if (token == null) {
            final String msg = "setStuff() - ERROR, token came null, will return";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            return;
        }

        if (checkUpdatesOnline && UtilNetwork.isConnected(getApplicationContext()))
            startUserDataRequest();
        else
            startLoadingPack();
    }

// -------------------------------------------------------------------------
// User Data methods
// -------------------------------------------------------------------------

    private void startUserDataRequest() {

        final Pack pack = packHelper.getPack(cup.packId);
        final UserSH helper = new UserSH(getApplicationContext());
        helper.open();
        final User user = helper.getUser(cup.userId);
        helper.close();

        // The answer arrives as task 101 in onDownloadedData or onDownloadError, and both paths
        // end in startLoadingPack.
        Requests.getUserDataRequest(this, this, token, user.getUsername(), user.getPassword()).execute();

        final String msg = "A procurar atualizações para os conteúdos da disciplina \'" + pack.getName() + "\'";
        tvMsgCheckingUpdates.setText(msg);
        // Shows the checking-updates layout and spins its loader until receivedUserData or the
        // error path stops it.
        showScreenType(1);
        startLoader();
    }

// -------------------------------------------------------------------------
// Download packs parts methods
// -------------------------------------------------------------------------

    private void startLoadingPack() {
        log.i("startLoadingPack()");

        final Pack pack = packHelper.getPack(cup.packId);
        tvPackName.setText(pack.getName());
        // Order matters: the queue must exist before startSpinner sizes the shares from it, and
        // both must be ready before downloadStuff consumes the queue.
        setPackPartsToDownload(pack);
        startSpinner();
        showScreenType(2);
        downloadStuff();
    }

    /**
     * Queues each part whose local version differs from the server's. Both exam kinds are added
     * together, and exam resources, queued only when the pack has no images, always go last;
     * startDownloadingExamResources relies on that when it places them in the final share. For
     * example, outdated questions and no images give [QUESTIONS, EXAM_RESOURCES].
     */
    private void setPackPartsToDownload(final Pack pack) {
        log.i("setPackPartsToDownload()");
        partsToDownload = new ArrayList<Integer>();
        pack.show();
        if (pack.getQuestsVersion() != pack.getQuestsVersionSrvr())
            partsToDownload.add(QUESTIONS);
        if (pack.getExamsVersion() != pack.getExamsVersionSrvr()) {
            partsToDownload.add(OFFICIAL_EXAMS);
            partsToDownload.add(MODEL_EXAMS);
        }
        if (pack.getSummsVersion() != pack.getSummsVersionSrvr())
            partsToDownload.add(SUMMARIES);
        if (!pack.hasImages())
            partsToDownload.add(EXAM_RESOURCES);
    }

    private void startSpinner() {
        log.i("startSpinner()");

        // With nothing queued no shares or timer are set up; downloadStuff then goes straight to
        // the dashboard.
        if (partsToDownload.isEmpty()) {
            log.i("startSpinner() - partsToDownload is empty, will return");
            return;
        }
        progress = 0;
        maxTempProg = 0;
        // For example, with 3 parts partShare is about 0.333, the download share 0.233 and the
        // parse share 0.1.
        partShare = (float) 1 / ((float) partsToDownload.size());
        downloadPartShare = partShare * PART_DOWNLOAD_SHARE;
        parsePartShare = partShare * PART_PARSE_SHARE;

        // The old Timer is cancelled first so only one task ticks, because startLoadingPack can
        // run again after a retry.
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        // The task is timed on the Timer thread and steps progress on the UI thread, where the
        // download and parse events also set it.
        TimerTask task = new TimerTask() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        final float newProgress = progress + INCREMENT;
                        // A tick that would pass the cap is skipped, so the wheel waits at the cap
                        // until the next event raises it.
                        if (newProgress <= maxTempProg) {
                            progress = newProgress;
                            setProgress();
                        }
                    }
                });
            }
        };
        // The first tick comes after 250 ms, then one every 250 ms until the Timer is cancelled.
        mTimer.scheduleAtFixedRate(task, 250, 250);
    }

    private void setProgress() {
        log.i("setProgress() - progress: " + progress);
        // Maps 0..1 onto the wheel's 0..360 degrees; for example, 0.425 gives 153.
        final int degrees = Math.round(progress * 360);
        pwSpinner.setProgress(degrees);
    }

    private void downloadStuff() {

        showPartsToDownload();

        // An empty queue ends the flow, including when nothing was outdated to begin with.
        if (partsToDownload.isEmpty()) {
            log.i("There are no more parts to download, will start downloading resources in the background and go to the Dashboard.");
            goToDashboardAndStartDownloadThread();
            return;
        }

        // When offline, the no-connection screen is shown, and its button reruns the flow through
        // tryAgainConnectionBtnClicked.
        if (!UtilNetwork.isConnected(getApplicationContext())) {
            showScreenType(0);
            Toast.makeText(getApplicationContext(), "Sem internet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The head of the queue is always the next part. A part leaves the queue only in a success
        // callback, so after a failure the same part is requested again.
        final int nextPartToDnl = partsToDownload.get(0);
        log.i("downloadStuff() - nextPartToDnl: " + getPartName(nextPartToDnl));

        boolean isNonResourcePart = true;

        switch (nextPartToDnl) {
            case QUESTIONS:
                Requests.getRandomQuestions(this, this, token, cup.packId, 1).execute();
                break;
            case OFFICIAL_EXAMS:
                Requests.getOfficialExams(this, this, token, cup.packId).execute();
                break;
            case MODEL_EXAMS:
                Requests.getModelExams(this, this, token, cup.packId).execute();
                break;
            case SUMMARIES:
                Requests.getSummaries(this, this, token, cup.packId).execute();
                break;
            // Resources move the wheel through their own callbacks, so the share bookkeeping below
            // is skipped for them.
            case EXAM_RESOURCES:
                isNonResourcePart = false;
                startDownloadingExamResources();
                break;
            default:
                final String msg = "downloadStuff() - ERROR, nextPartToDnl wasnt recognized: " + nextPartToDnl;
                Crashlytics.logException(new Exception(msg));
                // An unknown code is reported and the flow stops with that part still at the head
                // of the queue.
                return;
        }

        if (isNonResourcePart) {
            // Snaps progress to the previous cap, then opens a window the size of the download
            // share for the timer to creep through; for the first of 4 parts, progress becomes 0
            // and the cap 0.175.
            progress = maxTempProg;
            maxTempProg += downloadPartShare;
            setProgress();
        }
    }

// -------------------------------------------------------------------------
// Download resource methods
// -------------------------------------------------------------------------

    public void onEventMainThread(PartParseStartedEvent event) {
        log.i("onEventMainThread(PartParseStartedEvent)");
        // Parsing has begun, so progress jumps to the end of the download window and the parse
        // window opens. With 4 parts that is 0.175 with a cap of 0.25, ending exactly at the
        // part's full share.
        progress = maxTempProg;
        maxTempProg += parsePartShare;
        setProgress();
    }

    private void startDownloadingExamResources() {
        // The timer is stopped so its creep cannot overwrite the resources progress. Because
        // resources are the last part, they start at 1 - partShare, for example 0.5 with 2 parts.
        mTimer.cancel();
        progress = 1 - partShare;
        setProgress();
        // Results come back through this activity's ResourcesDownloadCallbacks methods.
        final ExamResDnlTask task = new ExamResDnlTask(getApplicationContext(), this, cup.packId);
        task.execute();
    }

    private void goToDashboardAndStartDownloadThread() {
        final Intent intent = new Intent(this, MainActivity.class);
        // The flags start MainActivity in a new task and clear the current one, and finish also
        // ends this screen, so Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // Started after finish; the work is built with the application context, not with this
        // finishing activity.
        startDownloadThread();
    }

    private void startDownloadThread() {
        // This outer thread only builds a ThreadDownload and calls its start.
        final Thread thread = new Thread() {
            @Override public void run() {
                final ThreadDownload td = new ThreadDownload(getApplicationContext());
                td.start();
            }
        };
        thread.start();
    }

// -------------------------------------------------------------------------
// Other methods
// -------------------------------------------------------------------------

    private void showPartsToDownload() {

        if (partsToDownload.isEmpty()) {
            log.i("showPartsToDownload() - array is empty!");
            return;
        }
        // Builds an "A, B, C" list for the log. The substring cuts the trailing ", ", and the
        // empty check above keeps it from running on an empty string.
        String arrayContent = "";
        for (final int part : partsToDownload) {
            final String partName = getPartName(part);
            arrayContent += (partName + ", ");
        }
        arrayContent = arrayContent.substring(0, arrayContent.length() - 2);
        log.i("showPartsToDownload() - partsToDownload: " + arrayContent);
    }

    /**
     * Unknown codes map to null, which the log lines that use this name then print as "null".
     */
    private String getPartName(final int part) {
        String partName;
        switch (part) {
            case QUESTIONS:
                partName = "QUESTIONS";
                break;
            case OFFICIAL_EXAMS:
                partName = "OFFICIAL_EXAMS";
                break;
            case MODEL_EXAMS:
                partName = "MODEL_EXAMS";
                break;
            case SUMMARIES:
                partName = "SUMMARIES";
                break;
            case EXAM_RESOURCES:
                partName = "EXAM_RESOURCES";
                break;
            default:
                log.e("getPartName() - switch didnt enter any of the cases. Will return null.");
                partName = null;
                break;
        }
        return partName;
    }

    private void showScreenType(int screenType) {
        this.screenType = screenType;
        setScreenType();
    }

    private void setScreenType() {
        // All three layouts are hidden first so only the chosen one is visible; an unknown
        // screenType leaves them all hidden.
        hideAllLoaders();
        switch (screenType) {
            case 0:
                showNoConnectionScreen();
                break;
            case 1:
                showConnectingScreen();
                break;
            case 2:
                showDownloadingScreen();
                break;
            default:
                log.e("setStuff() - Error, screenType value:\"" + screenType + "\" didnt enter the switch.");
                break;
        }
    }

    private void showNoConnectionScreen() {
        log.i("showNoConnectionScreen()");
        llNoConnection.setVisibility(View.VISIBLE);
    }

    private void showConnectingScreen() {
        log.i("showConnectingScreen()");
        llCheckingUpdates.setVisibility(View.VISIBLE);
    }

    private void showDownloadingScreen() {
        log.i("showDownloadingScreen()");
        rlDownloading.setVisibility(View.VISIBLE);
    }

    private void hideAllLoaders() {
        log.i("hideOtherLoaders()");
        llNoConnection.setVisibility(View.GONE);
        llCheckingUpdates.setVisibility(View.GONE);
        rlDownloading.setVisibility(View.GONE);
    }

// -------------------------------------------------------------------------
// Activity lifecycle methods
// -------------------------------------------------------------------------

    @Override protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in initializeStuff and stops event delivery and the timer, so
        // nothing more touches this screen's views.
        packHelper.close();
        EventBus.getDefault().unregister(this);
        if (mTimer != null)
            mTimer.cancel();
    }

// -------------------------------------------------------------------------
// Interface methods
// -------------------------------------------------------------------------

    @Override public void onDownloadStart(int taskId) {
        // Only the status text changes here. 101 is the user-data request and 103 to 106 are the
        // part requests, the same ids routed in onDownloadedData.
        switch (taskId) {
            case 101:
                log.i("onDownloadStart() - starting user data request...");
                break;
            case 103:
                log.i("onDownloadStart() - starting official exams request...");
                tvMessage.setText("A guardar os exames...");
                break;
            case 104:
                log.i("onDownloadStart() - starting model exams request...");
                tvMessage.setText("A guardar os exames...");
                break;
            case 105:
                log.i("onDownloadStart() - starting questions request...");
                tvMessage.setText("A guardar as questões...");
                break;
            case 106:
                log.i("onDownloadStart() - starting summaries request...");
                tvMessage.setText("A guardar os resumos...");
                break;
            default:
                break;
        }
    }

    /**
     * Progress messages from the requests are ignored; the wheel is driven by the timer and the
     * parse event.
     */
    @Override public void onProgressUpdate(int taskId, String message) {
    }

    @Override public void onDownloadedData(int taskId, JacksonResult result) {

        // Routes each task id to its handler; both exam kinds share receivedExams and are told
        // apart by the part code.
        switch (taskId) {
            case 101:
                receivedUserData(result);
                break;
            case 103:
                receivedExams(result, OFFICIAL_EXAMS);
                break;
            case 104:
                receivedExams(result, MODEL_EXAMS);
                break;
            case 105:
                receivedRandomQuestions(result);
                break;
            case 106:
                receivedSummaries(result);
                break;
            default:
                break;
        }
    }

    private void receivedUserData(final JacksonResult result) {
        // A failed user-data request is only reported; loading then goes on exactly as after a
        // success.
        if (result.getStatusCode() != 200) {
            final String msg = "receivedUserData() - There was an error with the \'UserData\' request. status: " + result.getStatusCode();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }
        stopLoader();
        hideAllLoaders();
        // Cleared so the retry button no longer repeats the user-data request.
        checkUpdatesOnline = false;
        startLoadingPack();
    }

    private void receivedRandomQuestions(final JacksonResult result) {
        log.i("receivedRandomQuestions()");
        // On failure the part stays queued and the dialog's button requests it again. On success
        // the stored version is set equal to the server's before the next part, so a rebuilt queue
        // skips it.
        if (result.getStatusCode() != 200) {
            showDownloadFailedMsg("Não foi possivel guardar as questões.");
        } else {
            removePart(QUESTIONS);
            packHelper.setQuestionsLocalVersionEqualToServer(cup.packId);
            // The stored page is reset to 1, the page just downloaded, after the questions are replaced.
            packHelper.setQuestionsCurrentPage(cup.packId, 1);
            downloadStuff();
        }
    }

    private void receivedExams(final JacksonResult result, final int examsPart) {
        log.i("receivedExams() - examsPart: " + getPartName(examsPart));
        if (result.getStatusCode() != 200) {
            showDownloadFailedMsg("Não foi possivel guardar os exames.");
        } else {
            removePart(examsPart);
            // Both exam kinds share one version, so it is marked current only once neither kind is
            // still queued; if only the official exams succeed, a rebuilt queue holds both kinds
            // again.
            markPackAsHavingExamsIfPossible();
            downloadStuff();
        }
    }

    private void markPackAsHavingExamsIfPossible() {
        boolean canMarkHasHaving = true;
        for (final int part : partsToDownload) {
            if (part == OFFICIAL_EXAMS || part == MODEL_EXAMS) {
                canMarkHasHaving = false;
                break;
            }
        }
        if (canMarkHasHaving) {
            log.i("markPackHasHavingExamsIfPossible() - Will mark packId: " + cup.packId + " as having exams.");
            packHelper.setExamsLocalVersionEqualToServer(cup.packId);
        } else {
            log.i("markPackHasHavingExamsIfPossible() - Wont mark packId: " + cup.packId + " as having exams.");
        }
    }

    private void receivedSummaries(final JacksonResult result) {
        log.i("receivedSummaries()");
        if (result.getStatusCode() != 200) {
            showDownloadFailedMsg("Não foi possivel guardar os resumos.");
        } else {
            removePart(SUMMARIES);
            // Once aligned with the server, summaries drop out of any queue rebuilt by
            // startLoadingPack.
            packHelper.setSummariesLocalVersionEqualToServer(cup.packId);
            downloadStuff();
        }
    }

    private void showDownloadFailedMsg(final String message) {
        // create the listener for the button click
        final DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retrying calls downloadStuff, which requests the head of the queue, the part
                // that just failed.
                downloadStuff();
            }
        };
        // set the alert dialog message and show the alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The empty title leaves only the message and a single retry button.
        builder.setTitle("").setMessage(message).setPositiveButton("Tentar outra vez", okButtonClicked);
        builder.show();
    }

    private void removePart(int partToRemove) {
        log.i("removePart() - partToRemove: " + partToRemove);
        int i = 0;
        // Removes only the first match and breaks at once, so the list is never changed while the
        // loop goes on iterating it.
        for (final int part : partsToDownload) {
            if (part == partToRemove) {
                partsToDownload.remove(i);
                break;
            }
            i++;
        }
    }

    @Override public void onDownloadError(int taskId, Throwable exThrowable) {
        // A user-data error is handled like its answer and loading goes on without the check; an
        // error on a part shows the no-connection screen, whose retry rebuilds the queue.
        switch (taskId) {
            case 101:
                log.i("onDownloadError() - TASK_WWW_USER_DATA");
                stopLoader();
                hideAllLoaders();
                checkUpdatesOnline = false;
                startLoadingPack();
                break;
            case 103:
                log.i("onDownloadError() - TASK_WWW_OFFCL_EXAMS");
                showScreenType(0);
                break;
            case 104:
                log.i("onDownloadError() - TASK_WWW_MDL_EXAMS");
                showScreenType(0);
                break;
            case 105:
                log.i("onDownloadError() - TASK_WWW_RNDM_QUESTIONS");
                showScreenType(0);
                break;
            case 106:
                log.i("onDownloadError() - TASK_WWW_SUMMARIES");
                showScreenType(0);
                break;
            default:
                break;
        }
    }

// -------------------------------------------------------------------------
// Interface methods
// -------------------------------------------------------------------------

    @Override public void onResourcesDownloadStart() {
        log.i("onResourcesDownloadStart()");
        // Resources keep the wheel where startDownloadingExamResources placed it until their
        // progress callbacks arrive.
        tvMessage.setText("A guardar os recursos dos exames...");
    }

    @Override public void onResourcesDownloadProgress(float progress) {
        // Maps the task's own 0..1 progress into the last share; with 2 parts and task progress
        // 0.4 this gives 0.5 + 0.5 × 0.4 = 0.7, or 252 degrees.
        this.progress = (1 - partShare) + (partShare * progress);
        setProgress();
    }

    @Override public void onResourcesDownloadFinished() {
        log.i("onResourcesDownloadFinished()");
        removePart(EXAM_RESOURCES);
        // Marking the pack as having images stops setPackPartsToDownload from queueing resources
        // again. Since resources are the last part, downloadStuff then finds the queue empty and
        // leaves for the dashboard.
        packHelper.setHasImages(cup.packId, true);
        downloadStuff();
    }

    @Override public void onResourcesDownloadError(final int errorCode) {
        log.i("onResourcesDownloadError()");

        // Lack of space shows a dialog whose button retries at once; a connection failure shows
        // the no-connection screen; any other code leaves the screen unchanged.
        if (errorCode == ExamResDnlTask.ERROR_NOT_ENOUGH_SPACE) {
            final String message = "Não existe espaço suficiente para guardar os recursos dos exames. Liberta algum espaço no teu dispositivo e tenta outra vez.";
            showDownloadFailedMsg(message);
        } else if (errorCode == ExamResDnlTask.ERROR_CONNECTION_FAILED) {
            showScreenType(0);
        }
    }
}
