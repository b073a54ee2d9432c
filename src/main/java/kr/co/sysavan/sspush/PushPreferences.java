/*
 * Static accessors for the private SharedPreferences file "kr.co.sysavan.sspush". Every method is
 * synchronized on the class, so reads and read-compare-writes from different threads do not
 * interleave. Setters return true only when they changed the stored value, and they save with
 * apply.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

class PushPreferences {
    
    static synchronized String getStringPref(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }
    
    
    /**
     * Defaulting to value + 1 makes a missing key count as different, so the first set always
     * writes; for Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE, which still differs.
     */
    static synchronized boolean setIntPref(Context ctx, String key, int value) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        if (pref.getInt(key, value + 1) != value) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(key, value);
            edit.apply();
            return true;
        }
        return false;
    }


    
    /**
     * The "NOT" prefix plays the same role for strings: value "a" is compared against the default
     * "NOTa", so an absent key is written.
     */
    static synchronized boolean setStringPref(Context ctx, String key, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        if (!pref.getString(key, "NOT" + value).equals(value)) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(key, value);
            edit.apply();
            return true;
        }
        return false;
    }
    
    
    static synchronized boolean getBooleanPref(Context ctx, String key, boolean def) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return pref.getBoolean(key, def);
    }



    static synchronized int getIntPref(Context ctx, String key, int value) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        return pref.getInt(key, value);
    }



    static synchronized boolean setBooleanPref(Context ctx, String key, boolean value) {
        SharedPreferences pref = ctx.getSharedPreferences("kr.co.sysavan.sspush", Context.MODE_PRIVATE);
        if (pref.getBoolean(key, !value) != value) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(key, value);
            edit.apply();
            return true;
        }
        return false;
    }


}
