/*
 * Holds one process-wide instance that loads the required and optional permission lists and stores
 * boolean flags for the permission flow. setActivity must be called first: language lookup,
 * loadPermissions and all flag access go through the held activity. Without an activity, getFlag
 * returns the default and setFlag does nothing, but loadPermissions and getLanguageCode throw a
 * NullPointerException. Each flag lives in its own SharedPreferences file named after the flag,
 * under a key of the same name.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PermissionManager {
    /**
     * Compared against the lowercase language of the first configured locale.
     */
    public static String[] SUPPORTED_LANGUAGES = {
            "ko"
    };

    /**
     * Created lazily by getInstance without synchronization.
     */
    private static PermissionManager instance = null;

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;

    private Activity activity = null;

    /**
     * Public and written directly by users of the manager; isFinishOnFail only reads it.
     */
    public boolean finishOnFail = false;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }

        return instance;
    }

    private String getLanguageCode() {
        String languageCode = null;

        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the first entry of the locale list is used; earlier systems have only
            // the single deprecated locale field.
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        languageCode = locale.getLanguage().toLowerCase(Locale.US);

        return languageCode;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Marking the dialog as not to show also clears skip-optional, so after a successful finish
     * later rounds ask optional permissions too.
     */
    public void setShowDialog(boolean shown) {
        PermissionManager.getInstance().setFlag("SHOW_PERMISSION_DIALOG", shown);

        if (!shown) {
            PermissionManager.getInstance().setFlag("SKIP_OPTIONAL_REQUEST", false);
        }
    }

    /**
     * PermissionActivity also uses permission names as flag names here, one preferences file per
     * permission.
     */
    public boolean getFlag(String name, boolean flag) {
        if (activity == null) {
            return flag;
        }

        SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs == null) {
            return flag;
        }
        flag = prefs.getBoolean(name, flag);

        return flag;
    }

    /**
     * Keeps only permissions that are both declared in the manifest and listed in one of the two
     * arrays, in manifest order; a permission in both arrays goes to required. If the package
     * lookup throws, the lists keep their previous values, which are null before the first
     * successful load.
     */
    public void loadPermissions() {
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo permissionsInfo = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none.
            String[] permissions = permissionsInfo != null && permissionsInfo.requestedPermissions != null
                    ? permissionsInfo.requestedPermissions : new String[0];
            String[] newPermissionsRequired = activity.getResources().getStringArray(R.array.permission_required);
            String[] newPermissionsOptional = activity.getResources().getStringArray(R.array.permission_optional);
            requiredPermissions = new ArrayList<String>();
            optionalPermissions = new ArrayList<String>();

            for (String permission : permissions) {
                List<String> targetList = null;
                if (Arrays.asList(newPermissionsRequired).contains(permission)) {
                    targetList = requiredPermissions;
                } else if (Arrays.asList(newPermissionsOptional).contains(permission)) {
                    targetList = optionalPermissions;
                }

                if (targetList != null) {
                    targetList.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setFlag(String name, boolean flag) {
        if (activity == null) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(name, flag);
        // apply writes in the background, but the new value is visible to getFlag right away.
        editor.apply();
    }

    public List<String> getRequiredPermissions() {
        // Returns the internal list itself, so any caller that changes it changes what every other
        // caller sees.
        return requiredPermissions;
    }

    public List<String> getOptionalPermissions() {
        return optionalPermissions;
    }

    /**
     * Defaults when nothing is stored: show dialog true, request-optional-once false,
     * skip-optional true.
     */
    public boolean isShowDialog() {
        return PermissionManager.getInstance().getFlag("SHOW_PERMISSION_DIALOG", true);
    }

    public boolean isRequestOptionalOnce() {
        return PermissionManager.getInstance().getFlag("REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG", false);
    }

    public boolean isSkipOptionalRequest() {
        return PermissionManager.getInstance().getFlag("SKIP_OPTIONAL_REQUEST", true);
    }

    public boolean isFinishOnFail() {
        return finishOnFail;
    }

    public boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isSupportedLanguage() {
        if (Arrays.asList(SUPPORTED_LANGUAGES).contains(getLanguageCode())) {
            return true;
        }

        return false;
    }
}
