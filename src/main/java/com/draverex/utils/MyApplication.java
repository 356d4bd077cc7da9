package com.draverex.utils;

import android.app.Application;

/**
 * The app's Application: holds the one SharedPreference, made when the app starts.
 */
public class MyApplication extends Application {
    private static SharedPreference appSharedPreference;

    @Override
    public void onCreate() {
        super.onCreate();
        appSharedPreference = new SharedPreference(this);
    }

    public static SharedPreference getAppSharedPreference() {
        return appSharedPreference;
    }
}
