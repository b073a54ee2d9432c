// Stand-in for the Android support library's android.support.v4.app.ActivityCompat (not on Maven
// Central): the calls made here, handed on to the framework Activity (API 23 and later, the only
// levels on which the callers ask).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
