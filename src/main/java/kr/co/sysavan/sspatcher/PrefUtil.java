/*
 * Stores app properties as strings in one private SharedPreferences file, lowercasing each name so
 * lookups ignore case. setAppProperty reads the old value, writes the new one and then tells every
 * registered listener when the value really changed. isPaidUser reads the "paid_user" property
 * through the same path.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

public class PrefUtil {
    public interface OnPropertyChangeListener {
        void onPropertyChanged(Context context, final String name, final String newValue, final String oldValue);
    }

    private static synchronized void notifyListeners(Context context, final String name, final String newValue, final String oldValue) {
        for (OnPropertyChangeListener listener : listeners) {
            // The reference check skips null to null, and equals skips equal strings; "a" to null
            // or null to "x" still notify.
            if (newValue != oldValue) {
                if (newValue == null || !newValue.equals(oldValue)) {
                    listener.onPropertyChanged(context, name, newValue, oldValue);
                }
            }
        }
    }

    /**
     * A set, so adding the same listener twice notifies it only once per change.
     */
    private static final HashSet<OnPropertyChangeListener> listeners = new HashSet<OnPropertyChangeListener>();

    public static synchronized void addListener(OnPropertyChangeListener listener) {
        listeners.add(listener);
    }

    private static final String PREF_NAME = "sspatcher_app_property";

    public static synchronized String getAppProperty(Context context, String name) {
        // "Paid_User" and "paid_user" reach the same stored key.
        name = name.toLowerCase(Locale.US);
        return context.getSharedPreferences(PREF_NAME, 0).getString(name, null);
    }

    public static synchronized String getAppPropertyOrDefault(Context context, String name, String defaultValue) {
        name = name.toLowerCase(Locale.US);
        return context.getSharedPreferences(PREF_NAME, 0).getString(name, defaultValue);
    }

    public static synchronized void setAppProperty(Context context, String name, String value) {
        name = name.toLowerCase(Locale.US);

        SharedPreferences mPrefs = context.getSharedPreferences(PREF_NAME, 0);
        String oldValue = mPrefs.getString(name, null);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(name, value);
        // apply updates the in-memory values at once and writes to disk in the background, so
        // listeners notified next already read the new value.
        edit.apply();

        notifyListeners(context, name, value, oldValue);

        Logger.debug("sspatcher_ssappprop", String.format("setAppProperty: %s=", name) + value);
    }

    // Paid user
    public static boolean isPaidUser(Context context) {
        // A missing or empty value counts as "free"; only "paid", in any letter case, returns
        // true.
        String paidUser = getAppProperty(context, "paid_user");
        if (TextUtils.isEmpty(paidUser))
            paidUser = "free";
        return "paid".equalsIgnoreCase(paidUser);
    }
}
