/*
 * Opens the app's private SharedPreferences file, named after the package, and keeps it in a
 * field.
 */
package com.draverex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's Android SharedPreferences.
 */
public class SharedPreference {
    private SharedPreferences sharedPreferences;

    public SharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
