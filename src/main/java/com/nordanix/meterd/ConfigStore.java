/*
 * Static helpers read and write string and integer settings in one private SharedPreferences file,
 * which prefs opens anew on each call. Writes use apply, so the in-memory values change at once
 * and the disk write is queued. A null string removes its key, and an absent int reads as 0. getId
 * reads the panelist id through getString under its fixed key.
 */
package com.nordanix.meterd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file.
 */
public class ConfigStore {

    private static final String PREFS_NAME = "meterd_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static int getInt(Context context, String key) {
        // An unset key reads as 0, which looks the same as a stored 0.
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * The panelist id, null until a submit stored it.
     */
    public static String getId(Context context) {
        return getString(context, "VjJQHX7nKOAWld1LCXfp");
    }
}
