package com.android;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Base of the app's Application. Keeps the application for the static helpers and wraps the one
 * SharedPreferences file that AppT also uses.
 */
public class AppCc extends Application {
    public static final String SP_NAME = "app_sp";
    public static AppCc app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    private SharedPreferences sp() {
        return getSharedPreferences(SP_NAME, MODE_PRIVATE);
    }

    public String getSp(String key, String def) {
        return sp().getString(key, def);
    }

    public void setSp(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void removeSp(String key) {
        sp().edit().remove(key).apply();
    }
}
