/*
 * Uploads the current user's exported study state to the server, but only after checking that the
 * server still lists this device, and can log the user out when done. startSynchronization reads
 * the stored token and starts a device lookup. onDownloadedData sends id 108 to receiveDevice and
 * id 111 to receiveSetStateResponse. receiveDevice exports the user's data to a temp file, hashes
 * it, and uploads it only if the MD5 differs from the one saved after the last accepted upload. In
 * logout mode, the offline, error, device-mismatch, unchanged-state and upload-response paths end
 * in doLogout.
 */
package pt.pelbelix.exames.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.AuthManager;
import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.eventbus.RequestedLogoutEvent;
import pt.pelbelix.exames.eventbus.SetStateFinishedEvent;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.webservice.JacksonResult;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;
import pt.taltero.lib.util.UtilJParser;
import pt.taltero.lib.util.UtilNetwork;

public class UserStateSync implements RequestTaskJackson.RequestableForString {

    private static final String TAG = "UserStateSync";
    CrashLog log = CrashLog.build(UserStateSync.class.getSimpleName());

    Context appContext;
    /**
     * MD5 of the file exported in receiveDevice, kept so that receiveSetStateResponse can store it
     * once the server accepts the upload; this relies on one instance running one sync.
     */
    private String newHash;
    /**
     * Read in startSynchronization and reused for the later setState request, so
     * startSynchronization must run first.
     */
    String token;
    /**
     * When true, the flow's exit points call doLogout; when false, a device mismatch is only
     * reported through RequestedLogoutEvent.
     */
    boolean isLogout;

    public UserStateSync(Context appContext) {
        this.appContext = appContext;
        this.isLogout = false;
    }

    public UserStateSync(Context appContext, boolean isLogout) {
        this.appContext = appContext;
        this.isLogout = isLogout;
    }

    public void startSynchronization() {
        // Offline, nothing is sent, but logout mode still clears the local session so the user is
        // not left signed in.
        if(!UtilNetwork.isConnected(appContext)) {
            if(isLogout) doLogout();
            return;
        }

        SettingSQLiteHelper helper = new SettingSQLiteHelper(appContext);
        helper.open();
        token = helper.getSettingValue("current_token");
        helper.close();

        RequestTaskJackson task = Requests.getDevice(appContext, this, token);
        task.execute();
    }

    @Override
    public void onDownloadStart(int requestId) {
        switch (requestId) {
            case 108:
                log.i("onDownloadStart() - TASK_WWW_GET_DEVICE");
                break;
            case 111:
                log.i("onDownloadStart() - TASK_WWW_SET_STATE");
                break;
        }
    }

    @Override
    public void onProgressUpdate(int progress, String message) {

    }

    @Override
    public void onDownloadedData(int requestId, JacksonResult jacksonResult) {
        // 108 is logged as the get-device task and 111 as the set-state task; any other id is
        // ignored.
        switch (requestId) {
            case 108:
                log.i("onDownloadedData() - TASK_WWW_GET_DEVICE");
                receiveDevice(jacksonResult);
                break;
            case 111:
                log.i("onDownloadedData() - TASK_WWW_SET_STATE");
                receiveSetStateResponse(jacksonResult);
                break;
        }
    }

    private void receiveDevice(JacksonResult jacksonResult) {
        // Any status other than 200 ends the sync without uploading anything.
        if(jacksonResult.getStatusCode() != 200) {
            log.i("receiveDevice() - statusCode wasnt ok will return. statusCode: " + jacksonResult.getStatusCode());
            if(isLogout) doLogout();
            return;
        }

        String deviceJsonStr = RequestTaskJackson.getStringFromInputStream(jacksonResult.getIs());

        String deviceId;
        String deviceName;

        try {
            JSONObject deviceJson = new JSONObject(deviceJsonStr);
            // A missing "device" key makes getString throw, which ends the flow through the catch
            // below, the same way a malformed body does.
            deviceId = deviceJson.getString("device");
            deviceName = UtilJParser.parseString(deviceJson, "name");
        } catch (JSONException e) {
            String msg = "ERROR, exception thrown: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            Log.e(TAG, "receiveDevice: " + e.getMessage());
            e.printStackTrace();
            if(isLogout) doLogout();
            return;
        }

        // In case we are doing demo, we want to abort setState requests.
        User user = Utils.getCurrentUser(appContext);
        // In logout mode the demo account skips the device check and the upload and logs out at
        // once.
        if(user.getUsername().equals("demo@publisher.example") && isLogout) {
            doLogout();
            return;
        }

        log.i("receiveDevice() - deviceId: " + deviceId);
        log.i("receiveDevice() - deviceName: " + deviceName);

        String currentDeviceId = Utils.getDeviceId(appContext);
        // Example: local id "A" and server id "B" take this branch; outside logout mode the UI
        // receives the other device's name in the event and nothing is uploaded.
        if(!currentDeviceId.equals(deviceId)) {
            log.i("receiveDevice() - device is different than the current, so I will send logout event. currDeviceId: " + currentDeviceId + " serverDeviceId: " + deviceId);
            if(isLogout) {
                doLogout();
            } else {
                EventBus.getDefault().post(new RequestedLogoutEvent(deviceName));
            }
            return;
        }

        log.i("receiveDevice() - device is equal to the current");

        String dbPath = appContext.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();
        CurrentUserPack cup = Utils.getCurrentUserPack(appContext);
        // The random UUID suffix gives each export its own file name, so a leftover export is
        // never overwritten.
        String fileName = "user_state" + UUID.randomUUID();
        File tempFolder = Utils.getTempFolder(appContext);
        // The exporter needs the folder to exist; mkdirs returns false when it already does, so
        // its result is ignored.
        tempFolder.mkdirs();
        String filePath = tempFolder + "/" + fileName;
        UserStateExporter exporter = new UserStateExporter(dbPath,
                filePath,
                cup.userId);
        try {
            exporter.export();
        } catch (IOException e) {
            String msg = "ERROR, exception thrown while exporting the user state: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            e.printStackTrace();
            return;
        }

        // A null oldHash (nothing saved yet, or wiped by doLogout) fails this test, so the upload
        // goes ahead; equalsIgnoreCase accepts hex digests that differ only in letter case.
        String oldHash = getOldHash();
        newHash = Utils.calculateMD5(new File(filePath));

        if(oldHash != null && oldHash.equalsIgnoreCase(newHash)) {
            log.i("receiveDevice() - state didnt change since previous setState, so I wont send nothing.");
            if(isLogout) doLogout();
            return;
        }

        // In case we are doing demo, we want to abort setState requests.
        user = Utils.getCurrentUser(appContext);
        // Only non-logout demo sessions reach this point, because the earlier check already
        // returned in logout mode, so the sync simply ends without an upload or an event.
        if(user.getUsername().equals("demo@publisher.example")) {
            return;
        }

        // The response is handled by receiveSetStateResponse, which needs newHash, set just above.
        RequestTaskJackson task = Requests.setState(appContext, this, token, filePath);
        task.execute();
    }

    /**
     * Returns the MD5 stored after the last upload the server accepted.
     */
    private String getOldHash() {
        SettingSQLiteHelper helper = new SettingSQLiteHelper(appContext);
        helper.open();
        String oldHash = helper.getSettingValue("user_state_md5");
        helper.close();
        return oldHash;
    }

    private void receiveSetStateResponse(JacksonResult jacksonResult) {
        log.i("receiveSetStateResponse() - statusCode: "  + jacksonResult.getStatusCode());
        // Only a 200 records the hash, so a failed upload keeps the old one and the next sync
        // uploads again even if the state has not changed.
        if(jacksonResult.getStatusCode() == 200) {
            log.i("receiveSetStateResponse() - saving new hash");
            SettingSQLiteHelper helper = new SettingSQLiteHelper(appContext);
            helper.open();
            helper.setSetting("user_state_md5", newHash);
            helper.close();
        }

        // In logout mode the logout happens whatever the upload status was.
        if(isLogout) doLogout();
    }

    @Override
    public void onDownloadError(int requestId, Throwable exThrowable) {
        // A network error saves no hash; in logout mode either request failing still logs the user
        // out.
        switch (requestId) {
            case 108:
                log.e("onDownloadError() - TASK_WWW_GET_DEVICE");
                if(isLogout) doLogout();
                break;
            case 111:
                log.e("onDownloadError() - TASK_WWW_SET_STATE");
                if(isLogout) doLogout();
                break;
        }
    }

    //region Logout
    // Run the clearAllSettings
    private void doLogout() {
        // Truncating the settings table also removes current_token and user_state_md5, so the next
        // session starts with no saved hash and uploads in full. SetStateFinishedEvent is posted
        // only here, so listeners hear that the sync finished only in logout mode.
        log.i("doLogout() - clearing all settings");
        SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
        settingHelper.open();
        settingHelper.truncateTable();
        settingHelper.close();

        AuthManager.disconnect();

        EventBus.getDefault().post(new SetStateFinishedEvent());
    }

    public static void startSyncOnNewThread(Context appContext) {
        startSyncOnNewThreadInternal(appContext, false);
    }

    public static void startSyncOnNewThreadLogout(Context appContext) {
        startSyncOnNewThreadInternal(appContext, true);
    }

    /**
     * Each call builds its own UserStateSync on a new background-priority thread, so the database
     * reads and the request setup in startSynchronization stay off the caller's thread, and no two
     * runs share token or newHash.
     */
    private static void startSyncOnNewThreadInternal(final Context appContext, final boolean isLogout) {
        Thread thread = new Thread() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                UserStateSync sync = new UserStateSync(appContext, isLogout);
                sync.startSynchronization();
            }
        };
        thread.start();
    }
    //endregion
}
