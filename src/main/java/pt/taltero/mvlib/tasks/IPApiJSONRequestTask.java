package pt.taltero.mvlib.tasks;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que estende a classe HTTPRequestTask e devolve
 * o campo de país do JSON
 */
public class IPApiJSONRequestTask extends HTTPRequestTask {

    // Constantes
    private static final String TAG = IPApiJSONRequestTask.class.getSimpleName();

    /**
     * Construtor
     * A task usa o URI : http://ip-api.com/json
     */
    public IPApiJSONRequestTask() {
        super("http://ip-api.com/json");
    }

    @Override
    protected String doInBackground(Void... params) {

        // On failure the parent result is null, which the task returns as is; a non-JSON body ends
        // up as a JSONException below and the task returns null.
        String ret = super.doInBackground();
        if (ret == null) {
            return null;
        }

        // Devolver o país a partir do JSON do ip-api.com
        try {
            JSONObject jsonObject = new JSONObject(ret);

            // Obter o country
            ret = jsonObject.optString("country");

        } catch (JSONException je) {
            ret = null;
            Log.e(TAG, "[doInBackground] " + je.getLocalizedMessage(), je);
        }

        return ret;
    }

}
