/*
 * Reads and writes simple typed values in one private SharedPreferences file, found through the
 * Application held by AppContext. Every getter returns the caller's default when the Application
 * or the preferences object is unavailable. Every setter silently does nothing in the same cases.
 * Writes use commit, so they complete synchronously before the method returns. dumpAll logs the
 * file's whole contents for debugging.
 */
package kr.co.sysavan.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class Preferences {
    /**
     * Every method reads and writes this single file name. Renaming it would hide all previously
     * stored values.
     */
    private static String preferenceName = "SSPreferrence";

    /**
     * defaultValue is unboxed when it is passed to SharedPreferences, so it should be non-null.
     */
    public static float getFloat(String key, Float defaultValue) {
        if (AppContext.getApplication() == null)
            return defaultValue;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return defaultValue;
        return pref.getFloat(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        if (AppContext.getApplication() == null)
            return defaultValue;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return defaultValue;
        return pref.getInt(key, defaultValue);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        if (AppContext.getApplication() == null)
            return defaultValue;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return defaultValue;
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * A stored null or a missing key both yield defaultValue.
     */
    public static String getString(String key, String defaultValue) {
        if (AppContext.getApplication() == null)
            return defaultValue;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return defaultValue;
        return pref.getString(key, defaultValue);
    }

    /**
     * Unlike the other methods, this one has no guard for an unset Application, so it must only
     * run after AppContext.setApplication.
     */
    public static void dumpAll() {
        SharedPreferences preference = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        builder.append("Dumping shared preferences...\n");
        Map<String, ?> all = preference.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            String msg;
            if (value == null) {
                // A null value is logged as "(key)=(null)" with no type name.
                msg = String.format("(%s)=(null)%n", entry.getKey());
            } else {
                String typeName = value.getClass().getSimpleName();
                // An int 5 stored under "score" logs as "(score)=(5)(Integer)". The trailing %n
                // gives each entry its own line.
                msg = String.format("(%s)=(%s)(%s)%n",
                        entry.getKey(), String.valueOf(value), typeName);
            }

            builder.append(msg);
        }
        builder.append("Dump complete\n");
        Log.d("SSPreference", builder.toString());
    }

    public static void putInt(String key, int value) {
        if (AppContext.getApplication() == null)
            return;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return;
        SharedPreferences.Editor editor = pref.edit();
        if ( editor == null )
            return;
        editor.putInt(key, value);
        // commit blocks until the write reaches disk. Its boolean result is dropped, so a failed
        // write goes unreported.
        editor.commit();
    }

    public static void putBoolean(String key, Boolean value) {
        if (AppContext.getApplication() == null)
            return;
        SharedPreferences pref = AppContext.getApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return;
        SharedPreferences.Editor editor = pref.edit();
        if ( editor == null )
            return;
        // value is unboxed when passed to the editor, so a null Boolean would throw.
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putFloat(String key, Float value) {
        if (AppContext.getApplication() == null)
            return;
        SharedPreferences pref = AppContext.getApplication()
                .getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return;
        SharedPreferences.Editor editor = pref.edit();
        if ( editor == null )
            return;
        // A null Float would also throw here when unboxed.
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putString(String key, String value) {
        if (AppContext.getApplication() == null)
            return;
        SharedPreferences pref = AppContext.getApplication()
                .getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if ( pref == null )
            return;
        SharedPreferences.Editor editor = pref.edit();
        if ( editor == null )
            return;
        editor.putString(key, value);
        editor.commit();
    }
}
