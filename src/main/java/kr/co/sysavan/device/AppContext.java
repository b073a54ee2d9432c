/*
 * Keeps the process-wide Application in a static field so other classes can reach a Context.
 * Storing it also initializes AppContextHolder.
 */
package kr.co.sysavan.device;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import kr.co.sysavan.sspatcher.AppContextHolder;

public class AppContext {
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    /**
     * Call this before any other class in this package needs the Application, since their lookups
     * go through the field set here.
     */
    public static void setApplication(Application app) {
        application = app;

        AppContextHolder.init(application);
    }

    /**
     * Null or whitespace-only text counts as blank, so "  " returns true.
     */
    public static boolean isBlank(String text) {
        if (text == null) return true;
        return text.trim().length() == 0;
    }

    /**
     * Returns false below API 21 without querying. On newer devices it needs setApplication to
     * have run first.
     */
    public static boolean isLeanbackDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return application.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }
        return false;
    }
}
