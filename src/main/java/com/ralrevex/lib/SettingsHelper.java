package com.ralrevex.lib;

import android.content.Context;

/**
 * One persistent store for flags: ad placements ("back", "save", "share") and purchased product ids.
 */
public class SettingsHelper {
    private static final String PREFS = "settings_helper";

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
