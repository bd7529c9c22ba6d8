package com.valrovex.piustyle.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences, where the app keeps its settings and ids.
 * An unset string reads as "" and an unset boolean as false.
 */
public class CommonMethods {

    /**
     * The shop's push and messaging service; every request is a url-encoded POST with an "action".
     */
    public static final String MESSAGING_ENDPOINT = "https://www.shop.example/var/mobile/messaging/";

    public static String getStringFromDefaults(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean getBooleanFromDefaults(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void writeToDefaults(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void writeToDefaults(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
