/*
 * Reads and writes the app's settings in one private SharedPreferences file, opened through the
 * SmartShare instance on every call. getValue chooses the typed getter from the runtime class of
 * the default, and putValue chooses the typed setter from the runtime class of the value. A key
 * written as an Integer must therefore be read back with an Integer default. Writes use apply,
 * which updates the in-memory values at once, so a read right after a put already sees the new
 * value.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvilor.android.airshare.SmartShare;

/**
 * The app's preferences. getValue returns the stored value as the type of the default it is
 * given (String, Integer, Boolean, Long or Float), or whatever is stored when the default is null.
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "smart_share";

    private static SharedPreferences getPrefs() {
        return SmartShare.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences getters throw ClassCastException when the key holds another type, so
     * getValue("n", "0") on an int key fails. A null default skips the typed getters.
     */
    public static Object getValue(String key, Object defaultValue) {
        SharedPreferences prefs = getPrefs();
        if (defaultValue instanceof String) {
            return prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        // Example: with a null default, a stored int 5 comes back as Integer 5, and a missing key
        // gives null.
        Object value = prefs.getAll().get(key);
        return value == null ? defaultValue : value;
    }

    public static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as a Double or a List, is stored as its toString text and reads
            // back as a String.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static void removeValue(Context context, String key) {
        getPrefs().edit().remove(key).apply();
    }
}
