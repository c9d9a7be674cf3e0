/*
 * Sends blocking HTTP requests and parses each response body as one JSON object, logging and
 * returning null on any failure. getJsonObj passes no form, so the shared request sends a plain
 * GET. callPostService builds a URL-encoded form from the pairs. Any non-null form makes request
 * write a body, which HttpURLConnection sends as a POST, before the response is read.
 */
package pt.taltero.mvtracking;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Pedidos HTTP síncronos (chamar fora da main thread) cuja resposta é um objeto JSON.
 * Devolvem null em caso de erro.
 */
public class UtilJson {

    private static final String TAG = UtilJson.class.getSimpleName();

    public UtilJson() {
    }

    /** GET ao url. */
    public static JSONObject getJsonObj(String url) {
        return request(url, null);
    }

    /** POST ao url com os parâmetros em form-urlencoded (UTF-8). */
    public static JSONObject callPostService(String url, ArrayList<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            // Pairs are joined as name=value with '&' between them. For example, (a, "x y") and
            // (b, "1") give a=x+y&b=1, since URLEncoder writes spaces as '+'. An empty list gives
            // an empty but non-null form, so an empty POST is still sent.
            for (NameValuePair p : params) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "[callPostService] " + e.getLocalizedMessage());
            return null;
        }
        return request(url, form.toString());
    }

    private static JSONObject request(String url, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (form != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(form.getBytes("UTF-8"));
                    os.close();
                }
                // With the \A delimiter, the Scanner reads the whole stream as one token. An empty
                // body makes next throw, and an error status makes getInputStream throw; both end
                // in the catch and yield null.
                return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            } finally {
                // The connection is released here even when reading or JSON parsing fails.
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "[request] " + url + " : " + e.getLocalizedMessage());
            return null;
        }
    }
}
