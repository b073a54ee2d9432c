/*
 * Checks installed packages and opens URLs, apps or store pages through the PackageManager. It
 * relies on the Application stored in AppContext. A store launch goes to StoreLauncher, either at
 * once or after a delay on a shared Handler, depending on a static switch. Every public method
 * here is static. The state shared across all callers is the handler and the runImmediately flag.
 */
package kr.co.sysavan.device;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.sspatcher.StoreLauncher;

public class AppLauncher {
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread must have one, normally the main thread.
     */
    public static Handler handler = new Handler();
    public static boolean runImmediately = false;
    public static String resolvePackage(String packageName, String idealStore) {
        // The name is compared after trimming and lowercasing, to match the lowercased set. For
        // example " Com.Example.App " becomes "com.example.app".
        packageName = packageName.trim().toLowerCase();
        boolean isInstalled = getInstalledPackageNames().contains(packageName);
        if (isInstalled) {
            return packageName;
        } else if (!isInstalled && !AppContext.isBlank(idealStore)) {
            // When the package is missing, the idealStore URI is opened as a VIEW intent. The
            // first activity that can handle it supplies the package name, which is usually a
            // store app.
            Intent idealIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(idealStore));
            List<ResolveInfo> resolves = AppContext.getApplication().getPackageManager().queryIntentActivities(idealIntent, 0);
            if (!resolves.isEmpty()) {
                ResolveInfo ri = resolves.get(0);
                return ri.activityInfo.packageName;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public static HashSet<String> getInstalledPackageNames() {
        // The set holds only lowercased package names. Version fields are read but not stored.
        HashSet<String> outSet = new HashSet<String>();
        PackageManager pm = AppContext.getApplication().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); ++i) {
            PackageInfo pi = packages.get(i);
            final String pkgName = pi.packageName.toLowerCase();
            final String pkgVerName = pi.versionName;
            final int pkgVerCode = pi.versionCode;
            outSet.add(pkgName);
        }
        return outSet;
    }

    public static void setRunImmediately(boolean immediately){
        runImmediately = immediately;
    }

    /**
     * Returns false for an empty URL. Otherwise it schedules StoreLauncher.launchStoreWithCampaign
     * and returns true whether or not that launch later succeeds.
     */
    private static boolean scheduleLoad(final int storeId, final String curURL,
                                        final StoreLauncher.CampaignInfo campaignInfo) {
        if (TextUtils.isEmpty(curURL)) {
            return false;
        } else {
            Runnable launchRunnable = new Runnable() {
                @Override
                public void run() {
                    StoreLauncher.launchStoreWithCampaign(AppContext.getApplication(),
                            storeId, curURL, false, true, campaignInfo);
                }
            };
            if(runImmediately){
                launchRunnable.run();
            }else{
                // The 500 ms delay is skipped when runImmediately is set, in which case the launch
                // runs on the caller's thread.
                handler.postDelayed(launchRunnable, 500);
            }
            return true;
        }
    }

    public static boolean openUrl(String url) {
        return openUrlInPackage(url, null);
    }

    public static boolean launchWithPatch(String cachedStore, String curURL,
                                          StoreLauncher.CampaignInfo campaignInfo) {
        if (TextUtils.isEmpty(curURL)) {
            return false;
        } else {
            // cachedStore must be non-null, because it is lowercased and trimmed before store
            // detection. The return value of scheduleLoad is ignored here, because curURL has
            // already been checked as non-empty.
            int storeId = StoreLauncher.detectStoreId(cachedStore.toLowerCase().trim());
            scheduleLoad(storeId, curURL, campaignInfo);
            return true;
        }
    }

    public static boolean launchApp(String packageName) {
        try {
            Application application = AppContext.getApplication();
            PackageManager pm = application.getPackageManager();
            // getLaunchIntentForPackage returns null for a package with no launcher activity. The
            // resulting exception is caught below and the method returns false.
            Intent startIntent = pm.getLaunchIntentForPackage(packageName);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.setAction(Intent.ACTION_MAIN);
            // NEW_TASK is needed because the activity is started from the Application context, not
            // from an Activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppContext.getApplication().startActivity(startIntent);
            return true;
        } catch (Exception ex) {
            Log.e("SSAppLaunch", "", ex);
            return false;
        }
    }

    public static boolean canResolve(String packageName, String idealStore) {
        return !resolvePackage(packageName, idealStore).isEmpty();
    }

    public static boolean openUrlInPackage(String url, String packageName) {
        boolean success = false;
        try {
            Application application = AppContext.getApplication();
            PackageManager pm = application.getPackageManager();
            Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A null or empty packageName leaves the intent open to any handler. Otherwise only
            // that package may receive it.
            if (!TextUtils.isEmpty(packageName)) {
                startIntent.setPackage(packageName);
            }
            List<ResolveInfo> resolves = AppContext.getApplication().getPackageManager()
                    .queryIntentActivities(startIntent, 0);
            // The activity is started only if something can resolve the intent, so an unhandled
            // URL returns false instead of throwing.
            if (!resolves.isEmpty()) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppContext.getApplication().startActivity(startIntent);
                success = true;
            }
        } catch (Exception ex) {
            Log.e("SSAppLaunch", "", ex);
            return false;
        }
        return success;
    }
}
