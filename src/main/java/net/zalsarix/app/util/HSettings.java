/*
 * Static access to the private "settings" SharedPreferences; init has to run before any get or
 * put, since prefs is null until then.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in its SharedPreferences; App calls init at start. */
public class HSettings {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply saves in the background, and a getString right after already sees the value.
        prefs.edit().putString(key, value).apply();
    }
}
