/*
 * Reads and writes int and String settings, each call opening the private preferences file by
 * name; apply puts a write into memory at once, so a following get sees it, and writes to disk
 * later.
 */
package com.lanmera.plugin.util;

import android.content.Context;

/**
 * Settings kept in one SharedPreferences file, so the Application and any Activity context reach
 * the same values.
 */
public class PreUtil {
    private static final String PREF_NAME = "plugin_pref";

    /**
     * Returns defValue for a missing key; a key stored as another type makes getInt throw
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
