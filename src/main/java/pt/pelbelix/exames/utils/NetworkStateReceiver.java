/*
 * Reacts to connectivity broadcasts by starting a ThreadDownload when all of these hold: the
 * active network is connected Wi-Fi, no main download is already running, a user and a pack are
 * chosen, and the stored pack's questions, exams and summaries match their server versions and it
 * has images. If any check fails, it logs the reason and does nothing more. The download is
 * started from a new thread, so onReceive returns without waiting for it.
 */
package pt.pelbelix.exames.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.threads.ThreadDownload;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    CrashLog log = CrashLog.build(TAG);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        log.i("onReceive() - Network connectivity state changed!");

        // A broadcast without extras is ignored before the network is even checked.
        if (intent.getExtras() == null)
            return;

        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // Only Wi-Fi triggers a download. A connected mobile network falls through to the branch
        // below, which logs only when the no-connectivity extra is true.
        if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            log.i("onReceive() - Network " + ni.getTypeName() + " connected");

            startDownloadingStuff(context);

        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                Boolean.FALSE)) {
            log.i("onReceive() - There's no network connectivity");
        }
    }

    private void startDownloadingStuff(final Context context) {
        // Reads the shared static flag, so repeated broadcasts do not start a second download
        // while one is marked as running.
        if (ThreadDownload.isMainDownloadThreadRunning) {
            log.i("startDownloadingStuff() - The thread is already running so I wont download resources");
        } else {
            final CurrentUserPack cup = Utils.getCurrentUserPack(context);
            // TextUtils.isEmpty treats null as empty, so a missing id counts the same as a blank
            // one.
            if (TextUtils.isEmpty(cup.userId) || TextUtils.isEmpty(cup.packId)) {
                log.i("startDownloadingStuff() - There isnt a logged user or a chosen pack, so I wont download resources");
            } else {
                PackSQLiteHelper packHelper = new PackSQLiteHelper(context);
                // The helper is opened only for this single read and closed right after.
                packHelper.open();
                // pack is null if the id is not stored; nothing is downloaded then.
                final Pack pack = packHelper.getPack(cup.packId);
                packHelper.close();

                if (pack == null || !areAllPartsDownloaded(pack)) {
                    log.i("startDownloadingStuff() - pack hasn't all their parts downloaded, so I will wont download resources.");
                } else {
                    // onReceive runs on the main thread, so ThreadDownload is built and started on
                    // a separate thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            ThreadDownload td = new ThreadDownload(context);
                            td.start();
                        }
                    };

                    thread.start();
                }
            }
        }
    }

    private boolean areAllPartsDownloaded(Pack pack) {
        log.i("areAllPartsDownloaded() - pack name: " + pack.getName());
        pack.show();
        // Each local version must equal its server counterpart. For example, local question
        // version 3 against server version 4 returns false, and nothing is downloaded.
        return pack.getQuestsVersion() == pack.getQuestsVersionSrvr()
                && pack.getExamsVersion() == pack.getExamsVersionSrvr()
                && pack.getSummsVersion() == pack.getSummsVersionSrvr() && pack.hasImages();
    }
}
