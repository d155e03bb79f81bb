package com.android.utils;

import android.content.res.ColorStateList;

import com.android.AppCc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Static JSON and resource helpers. */
public class AppUtil {

    /** True for null or empty. */
    public static boolean isNull(JSONObject obj) {
        return obj == null || obj.length() == 0;
    }

    /** True for null or empty. */
    public static boolean isNull(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /** Never null: blank or invalid text gives an empty object. */
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Never null: blank or invalid text gives an empty array. */
    public static JSONArray toJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void addKeyValue2JsonObject(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            ALog.e(e);
        }
    }

    public static ColorStateList getColorStateList(int colorRes) {
        return AppCc.app.getColorStateList(colorRes);
    }
}
