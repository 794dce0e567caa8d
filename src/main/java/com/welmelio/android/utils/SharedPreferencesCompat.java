package com.welmelio.android.utils;

import android.content.SharedPreferences;

/**
 * Saves preference edits in the background.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
