package pt.taltero.mvtracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide tracker that buffers track records in memory, mirrors them in the MVTrackSQL store
 * and uploads them in one POST once the buffer exceeds MAX_TRACKS.
 */
public class MVTracking {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = MVTracking.class.getSimpleName();
    // armazenar nos logs antes de enviar. Este valor deve ser parameterizável
    private static int MAX_TRACKS = 25;

    /**
     * In-memory copy of the stored tracks, loaded once in the constructor; every add, copy and
     * clear of it goes through lock.
     */
    private ArrayList<MVTrack> tracks;
    private Lock lock;

    // variavel static para assegurar a criacao de uma unica instancia
    private static MVTracking sInstance = null;

    // So cria uma instancia se nao existir nenhuma
    public static synchronized MVTracking getInstance(Context c) {

        // The whole method is synchronized, so concurrent first calls still build only one
        // instance.
        if (sInstance == null) {
            // chamar o construtor privado
            sInstance = new MVTracking(c.getApplicationContext());
        }

        return sInstance;
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    // construtor privado, para evitar chamadas do tipo:
    // MVTracking ga = new MVTracking(this); //uso incorreto do singleton
    private MVTracking(Context c) {

        // Reload tracks left in the database by earlier runs so an upload also carries records not
        // yet sent.
        MVTrackSQL msql = new MVTrackSQL(c);
        msql.open();
        tracks = msql.getTracks();
        msql.close();

        lock = new ReentrantLock();
    }

    public void register_for_push_notifications(Context c, String base_url, String sender_id) {
        if (checkPlayServices(c)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);

            String regid = Util.getRegId(c);

            // An empty stored registration id means no push id has been saved yet; a saved id
            // skips straight past, and register_user is then not called from this method.
            if (regid.equals("")) {
                registerInBackground(c, gcm, sender_id, base_url);
            }
        } else {
            // Without Play Services the user is still registered with the backend, just without a
            // push token.
            register_user(c, base_url);
        }
    }

    public void unregister_push_notifications(Context c, String url) {

        Util.resetSavedVars(c);

        // The reset above stores "0" as the registration id and keeps the app user id, which tells
        // the backend whose token is set to 0.
        final String url_req = url + "/app_user_id/" + Util.getUserAppId(c) + "/notif_token/0";

        new Thread( new Runnable() {
            @Override
            public void run() {

                UtilJson.getJsonObj(url_req);
            }
        }).start();
    }

    private boolean checkPlayServices(final Context c) {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);

        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    private void registerInBackground(final Context c, final GoogleCloudMessaging gcm,
                                      final String sender_id, final String base_url) {
        new AsyncTask<Object, Object, Object>() {

            // Runs on a worker thread because register blocks on the network; on IOException no id
            // is stored and msg only carries the error text.
            @Override
            protected String doInBackground(Object... params) {
                String msg;
                try {
                    String regid = gcm.register(sender_id);
                    msg = "Device registered, registration ID=" + regid;

                    Util.setRegId(c, regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                // Runs on the UI thread after the attempt, whether or not it succeeded, so backend
                // registration always follows.
                register_user(c, base_url);
            }

        }.execute(null, null, null);
    }

    /* *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    /**
     * Desenvolvido de modo a nao bloaquear o UI thread por causa de o url de rgistar poder de facto
     * registar o utilizador ou fazer a verificacao de versao, i.e., comunica com o backend
     */
    public void register_user(Context c, String base_url) {
        // Built on the calling thread from preferences; it can be null, for example when the app
        // and OS versions both match none of the checked cases, and then nothing is sent.
        final HashMap<String, String> data = getURL(c, base_url);

        if (data != null) {

            Runnable r = new Runnable() {
                public void run() {

                    // The network request is made on a new thread so the UI thread is never
                    // blocked by it.
                    if ( data.containsKey("url") ) {
                        String url = data.get("url");

                        JSONObject json = UtilJson.getJsonObj(url);

                        if (json != null) {

                            try {
                                // Only error_code 0 is treated as success; a missing field raises
                                // JSONException, which ends the attempt silently and saves
                                // nothing.
                                int error = json.getInt("error_code");

                                if (error == 0) {

                                    int app_user_id = json.getJSONObject("data").getInt("app_user_id");

                                    // guardar no map o user token recebido
                                    data.put("app_user_id", "" + app_user_id);

                                    // guardar os valores na classe de preferences
                                    Util.saveUserVars(c, data);

                                    // The push token is sent only after an app user id exists,
                                    // because the update URL needs both values.
                                    String reg_id = Util.getRegId(c);
                                    if (!reg_id.equals("")) {
                                        // The token update endpoint is derived by renaming the
                                        // method segment of base_url, so base_url must contain
                                        // trackRegisterUser for the update to reach a different
                                        // endpoint.
                                        String update_token_url = base_url.replace(
                                                "trackRegisterUser",
                                                "updateDeviceTokenMethod");

                                        UtilJson.getJsonObj(update_token_url +
                                                        "/app_user_id/" + app_user_id +
                                                        "/notif_token/" + reg_id
                                        );
                                    }
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }

                }
            };
            new Thread(r).start();
        }

    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    // if for some reason Android doesn't know the user id (e.g., new phone)
    // the next call should be better done in a separate thread
    public void setUserId(Context c, String base_url, int user_id) {

        // can't make a call because the app doesn't know the user app id
        String user_app_id = Util.getUserAppId(c);

        // pedido inválido
        if ( !user_app_id.equals("0") ) {

            // Only sent when a user app id other than the default "0" is stored, because the
            // backend links user_id to that id.
            final String url = base_url + "?app_user_id=" + user_app_id + "&user_id=" + user_id;

            Runnable r = new Runnable() {
                public void run() {
                    UtilJson.getJsonObj(url);
                }
            };
            new Thread(r).start();

        }
    }

    /* *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    public void track_screen(final Context c, final String base_url, final String action_id,
                             final String ref_id) {

        Runnable r = new Runnable() {
            public void run() {

                MVTrackSQL msql = new MVTrackSQL(c);
                msql.open();

                    // Read before the upload decision because the send URL embeds it; a stored
                    // value that is not an integer throws NumberFormatException and ends this
                    // thread.
                    int app_user_id = Integer.parseInt(Util.getUserAppId(c));

                // The record is written to the database first, so it survives a restart even if it
                // never reaches the in-memory list.
                MVTrack t = msql.createTrack(action_id, ref_id);
                msql.close();

                // just lock the M2OTrack synchronization
                int list_size = 0;
                boolean locked = false;
                try {
                    // tryLock waits up to 10 seconds; on timeout the record stays only in the
                    // database and list_size stays 0, so no send is attempted.
                    locked = lock.tryLock(10, TimeUnit.SECONDS);
                    if (locked) {
                        tracks.add(t);
                        list_size = tracks.size();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                } finally {
                    // Only a thread whose tryLock succeeded holds the lock and may unlock it.
                    if (locked) {
                        lock.unlock();
                    }
                }

                // se ja tiver pelo menos MAX_TRACKS tentar enviar o pedido de tracking
                if (list_size > MAX_TRACKS) {
                    // Called outside the lock; sendTracksRequest takes the lock again and rechecks
                    // the size, so two threads crossing the limit do not upload twice.
                    sendTracksRequest(c, base_url + "/app_user_id/" + app_user_id);
                }
            }
        };
        new Thread(r).start();
    }
    public void track_screen(final Context c, final String base_url, final String action_id ) {
        track_screen(c, base_url, action_id, "");
    }

    /* *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    public void track_action(final Context c, final String base_url, final String action_id,
                             final String category, final String label, final String value, final String ref_id) {

        Runnable r = new Runnable() {
            public void run() {

                MVTrackSQL msql = new MVTrackSQL(c);
                msql.open();

                    // Same steps as track_screen: store in the database, add under the lock, then
                    // upload once the list exceeds MAX_TRACKS.
                    int app_user_id = Integer.parseInt(Util.getUserAppId(c));

                    MVTrack t = msql.createTrack(action_id, category, label, value, ref_id);
                    msql.close();

                    // just lock the M2OTrack synchronization
                    int list_size = 0;
                    boolean locked = false;
                    try {
                        // On a 10-second timeout the record is kept only in the database.
                        locked = lock.tryLock(10, TimeUnit.SECONDS);
                        if (locked) {
                            tracks.add(t);
                            list_size = tracks.size();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    } finally {
                        if (locked) {
                            lock.unlock();
                        }
                    }

                    // se ja tiver pelo menos MAX_TRACKS tentar enviar o pedido de tracking
                    if (list_size > MAX_TRACKS) {
                        // The user app id read earlier becomes a path segment of the upload URL.
                        sendTracksRequest(c, base_url + "/app_user_id/" + app_user_id);
                    }
            }
        };
        new Thread(r).start();
    }

    public void track_action(Context c, String base_url, String action_id, String category, String label) {
        track_action(c, base_url, action_id, category, label, "", "");
    }

    public void track_action(Context c, String base_url, String action_id, String category, String label, String value) {
        track_action(c, base_url, action_id, category, label, value, "");
    }

    /* *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    /**
     * Obtem o Url a ser usado
     */
    private static HashMap<String, String> getURL(Context c, String base_url) {

        if ( Util.isUserRegistered(c) ) {
            return Util.doAppAndOSVerifications(c, base_url);

        } else {
            return Util.getRegisterUser1stTime(c, base_url);
        }
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */


    /**
     * Enviar o url para o servidor de modo a ser gravado
     */
    private void sendTracksRequest(Context c, String url) {
        ArrayList<MVTrack> itemsToSend = null;
        boolean locked = false;

        try {

            // The lock is held across the network call so no track is added between the copy and
            // the clear and then lost by tracks.clear().
            locked = lock.tryLock(10, TimeUnit.SECONDS);
            if (locked) {

                // Rechecked under the lock because another thread may already have uploaded and
                // cleared the list.
                if (tracks.size() > MAX_TRACKS) {

                    // A snapshot is sent so the list can be cleared afterwards independently of
                    // the serialization.
                    itemsToSend = new ArrayList<>(tracks);

                    // if there is an internet connection: clean tracks from memory and BD
                    // else: do nothing, this e.g., will handle the case where the user created more
                    // than MAX_TRACKS and there is no internet access and then internet access
                    // returns but the user keeps on reading more than MAX_TRACKS
                    // before Internet access if needed (i.e., for proceeding to the successful
                    // upload of itemsToSend) skip the next part (i.e., else part)
                    if ( isNetworkAvailable(c) ) {

                        boolean send = false;

                        // send the array list items to the server
                        send = send_trackings(itemsToSend, url);

                        // if successful, clean the old data from the data base and from memory
                        if (send) {
                            // Clearing happens only after error_code 0, so a failed upload leaves
                            // records to be resent with the next batch.
                            tracks.clear();

                            MVTrackSQL msql = new MVTrackSQL(c);
                            msql.open();
                            // Deletes only the records sent; one stored by a thread still waiting
                            // for the lock, or timed out on it, is kept until it is sent.
                            msql.deleteTracks(itemsToSend);
                            msql.close();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();

        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    /**
     * Enviar os trackings para serem guardados no server.
     */
    private boolean send_trackings(ArrayList<MVTrack> itemsToSend, String url) {

        boolean success = false;

        // conterá a string de actions que serão enviadas para o server
        JSONArray ja = new JSONArray();

        for (MVTrack t : itemsToSend) {
            // A track that fails to serialize is logged and left out, while the rest of the batch
            // is still sent.
            try {
                JSONObject jo = new JSONObject();

                // These three fields are sent as strings through concatenation, so a null value
                // becomes the text "null".
                jo.put("action_id", ""+t.action_id);
                jo.put("ref_id", ""+t.ref_id);
                jo.put("createdon", ""+t.date);

                jo.put("category", t.category);
                jo.put("label", t.label);
                jo.put("value", t.value);

                jo.put("is_action", t.is_action);

                ja.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "[send_trackings] " + e.getLocalizedMessage());
            }
        }

        ArrayList<NameValuePair> vals = new ArrayList<>();
        vals.add( new BasicNameValuePair("actions", ja.toString()) );

        // A null reply counts as a failed send.
        JSONObject json_return = UtilJson.callPostService(url, vals);

        if (json_return != null) {
            try {
                int error = json_return.getInt("error_code");

                // o server gravou o N trackings enviados, logo:
                if (error == 0) {
                    success = true;
                }

            } catch (JSONException e) {
                Log.e(TAG, "[send_trackings] " + e.getLocalizedMessage());
            }
        }

        return success;
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    private static boolean isNetworkAvailable(Context c) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is present but not connected counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */


}
