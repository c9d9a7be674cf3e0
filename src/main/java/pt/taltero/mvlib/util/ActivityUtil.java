package pt.taltero.mvlib.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class ActivityUtil {

    //Constantes
    private static final String TAG = ActivityUtil.class.getSimpleName();


    /**
     * Iniciar nova atividade.
     *
     * @param currentActivity   - Activity atual
     * @param newActivityClass- Activity que será iniciada
     */
    public static void startActivity(Activity currentActivity, Class newActivityClass) {
        Intent intent = new Intent(currentActivity, newActivityClass);
        currentActivity.startActivity(intent);
    }


    /**
     * Iniciar nova atividade com a limpeza do back stack.
     *
     * @param currentActivity   - Activity atual
     * @param newActivityClass- Activity que será iniciada
     */
    public static void startActivityAndClearBackStack(Activity currentActivity, Class newActivityClass) {
        Intent intent = new Intent(currentActivity, newActivityClass);
        // CLEAR_TASK only takes effect together with NEW_TASK. The existing task is emptied, so
        // Back cannot return to earlier activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        currentActivity.startActivity(intent);
    }


    /**
     * Lançamento de um toast no UIThread
     */
    public static void toastOnMainThread(final Activity activity, final int messageID) {
        // The string is resolved on the calling thread; only the Toast itself is posted to the UI
        // thread.
        toastOnMainThread(activity, activity.getResources().getString(messageID));
    }


    /**
     * Lançamento de um toast no UIThread
     */
    public static void toastOnMainThread(final Activity activity, final String msg) {
        toastOnMainThread(activity, msg, Toast.LENGTH_SHORT);
    }


    /**
     * Lançamento de um toast no UIThread
     */
    public static void toastOnMainThread(final Activity activity, final String msg, final int length) {
        // The Runnable runs inline when already on the UI thread, otherwise it is queued; either
        // way the call returns without waiting.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, length).show();
            }
        });

    }
}
