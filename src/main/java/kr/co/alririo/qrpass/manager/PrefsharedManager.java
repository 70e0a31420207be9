/*
 * Reads and writes typed values by key in one SharedPreferences file, opened in private mode on
 * each call. Writes go through apply(), so later reads see the new value at once while the disk
 * write happens in the background.
 */
package kr.co.alririo.qrpass.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, in one private SharedPreferences file.
 */
public class PrefsharedManager {

    /**
     * Every caller of this class shares this one file, so a key name means the same entry wherever
     * it is used.
     */
    private static final String PREFS_NAME = "qrpass";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a key that was never saved.
     */
    public static String getString(Context context, String key) {
        // Same as the three-argument form with a null default.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key that was saved under another type throws ClassCastException instead of returning the
     * default.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Removes every key in the file, whatever wrote it, including the alarm id list kept by
     * AlarmUtils.
     */
    public static void removeAllPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
