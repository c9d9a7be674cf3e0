package pt.taltero.lib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is used to parse through a JSONObject.
 * It allows some controls at some levels and gives some trace about bugs happening in JSON parsing.
 * In this class there is no distinction between an empty string or a missing key.
 *
 */
public class UtilJParser {
	
	private static final String TAG = "UtilJsonParser - ";	

    /**
     * Verifies if the value at key is an object with a non-empty "nil" entry.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static boolean isNil(JSONObject jsonObject, String key) {

        // Any failure means no nil marker: a missing key, a non-object value or a missing or
        // non-string "nil" entry all give false.
        boolean isNil = false;
        try {
            String nil = jsonObject.getJSONObject(key).getString("nil");
            if (nil.length() > 0) {
                isNil = true;
            }
        } catch (JSONException e) {
            // not a nil marker
        }
        return isNil;
    }

    /**
     * Parse JSON to an array.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static JSONArray parseArray(JSONObject jsonObject, String key) {
        JSONArray jsonArray = new JSONArray();

        // A nil marker gives an empty array even though the key holds an object.
        boolean nil = isNil(jsonObject, key);
        try {
            if (!nil) {
                Object object = jsonObject.get(key);

                if (object != null) {

                    // A single object is wrapped so callers always get an array; any other value
                    // type, such as a string, gives an empty array.
                    if (object instanceof JSONObject) {
                        jsonArray.put(object);

                    } else if (object instanceof JSONArray) {
                        jsonArray = (JSONArray) object;
                    }
                }
            }

        } catch (JSONException e) {
            // missing key: empty array
        }
        return jsonArray;
    }

    /**
     * Parse JSON to string.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static String parseString(JSONObject jsonObject, String key) {
        String value = "";

        // isNull is true for a missing key and for JSON null, so both give "".
        if (jsonObject.isNull(key)) {
            value = "";

        }
        else if (!isNil(jsonObject, key)) {
            value = jsonObject.optString(key, "");
        }
        return value;
    }

    /**
     * Parse JSON to float.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static float parseFloat(JSONObject jsonObject, String key) {
        float value = 0;

        try {
            String string = parseString(jsonObject, key);
            // An empty string, a missing key or a nil marker all give 0. Text that isn't a number
            // is logged and also gives 0, so 0 can't tell failure from a real zero.
            if (!string.equals("")) {
                value = Float.valueOf(string).floatValue();
            }
        } catch (NumberFormatException e) {
            Log.w(TAG + "[parseFloat] " + e.getMessage());
            
        }

        return value;
    }

    /**
     * Parse JSON to boolean.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static boolean parseBoolean(JSONObject jsonObject, String key) {
        boolean value = false;

        // A missing key is caught by isNull, so getBoolean only throws on a value that isn't a
        // boolean, such as "maybe".
        if (!isNil(jsonObject, key) && !jsonObject.isNull(key)) {
            try {
                value = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                Log.w(TAG + "[parseBoolean] " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * Parse JSON to int.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static int parseInteger(JSONObject jsonObject, String key) {
        int value = 0;

        try {
            String string = parseString(jsonObject, key);
            if (!string.equals("")) {
                // A decimal like "2.5" throws here and gives 0.
                value = Integer.valueOf(string);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG + "[parseInteger] " + e.getMessage());
        }

        return value;
    }

    /**
     * Parse JSON to double.
     * 
     * @param jsonObject
     * @param key
     * @return
     */
    public static double parseDouble(JSONObject jsonObject, String key) {
        double value = 0;

        try {
            String string = parseString(jsonObject, key);
            if (!string.equals("")) {
                value = Double.valueOf(string);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG + "[parseDouble] " + e.getMessage());
        }

        return value;
    }
}
