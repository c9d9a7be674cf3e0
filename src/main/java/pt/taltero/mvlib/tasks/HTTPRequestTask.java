package pt.taltero.mvlib.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Task que faz um GET ao URL dado e devolve o corpo da resposta, ou null em caso de erro.
 */
public class HTTPRequestTask extends AsyncTask<Void, Void, String> {

    // Constantes
    private static final String TAG = HTTPRequestTask.class.getSimpleName();

    private final String url;

    public HTTPRequestTask(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                // "\\A" makes the whole body a single token. An empty body throws here, so it also
                // ends as null.
                return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } finally {
                // Runs on both return and failure, so the connection is always released.
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground] " + e.getLocalizedMessage(), e);
            return null;
        }
    }
}
