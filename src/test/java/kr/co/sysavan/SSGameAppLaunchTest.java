/*
 * Checks SSGameAppLaunch's static helpers against Robolectric's shadow package manager once
 * AppActivity is running. The tests cover looking up installed packages, finding which app answers
 * a store URL, and opening a store page with a campaign referrer. They also cover launching
 * another app by a URL it handles, by a URL any app handles, or else by its launcher activity.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import kr.co.sysavan.babysharkrun.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class SSGameAppLaunchTest {
    private Application app;
    private ShadowPackageManager pm;

    private void launch() {
        // Builds and resumes AppActivity, and takes its application to reach the shadow package
        // manager.
        app = Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();
        pm = shadowOf(app.getPackageManager());
    }

    /**
     * Registers a resolve result so the given intent resolves to an activity of pkg.
     */
    private void handles(Intent intent, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        pm.addResolveInfoForIntent(intent, ri);
    }

    /**
     * Runs posted main-looper work first, then returns the next activity start, or null if none
     * remains.
     */
    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void isInstalledAndProperPkgName() {
        launch();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.friend";
        pm.installPackage(info);
        // A name with a leading space and upper-case letters still matches the installed
        // lower-case package.
        assertTrue(SSGameAppLaunch.isInstalled(" Com.Example.Friend", null));
        assertEquals("com.example.friend", SSGameAppLaunch.getProperPkgName("com.example.friend", ""));

        // The package is not installed, but the store URL resolves to com.store.app.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.other")), "com.store.app");
        // A resolvable URL is enough for isInstalled to report true, and getProperPkgName then
        // returns the package that resolves it.
        assertTrue(SSGameAppLaunch.isInstalled("com.example.other", "market://details?id=com.example.other"));
        assertEquals("com.store.app", SSGameAppLaunch.getProperPkgName("com.example.other", "market://details?id=com.example.other"));
        assertFalse(SSGameAppLaunch.isInstalled("com.example.other", "nostore://x"));
        // With the package missing and no URL, the name returned is empty rather than null.
        assertEquals("", SSGameAppLaunch.getProperPkgName("com.example.other", null));
    }

    @Test
    public void installAppOpensStorePageWithCampaign() {
        launch();
        String target = "kr.co.sysavan.friend_android_googlemarket";
        // The campaign value holds an "&", so it must be encoded inside the referrer to come back
        // whole.
        assertTrue(SSGameAppLaunch.installApp(target, target, "cross banner", "spring&sale"));
        Uri uri = started().getData();
        assertEquals("market", uri.getScheme());
        assertEquals(target, uri.getQueryParameter("id"));
        // The referrer value is itself a query string; prefixing "?" lets Uri parse its utm_
        // parameters.
        Uri referrer = Uri.parse("?" + uri.getQueryParameter("referrer"));
        assertEquals("app_babysharkrun", referrer.getQueryParameter("utm_source"));
        assertEquals("cross banner", referrer.getQueryParameter("utm_medium"));
        assertEquals("spring&sale", referrer.getQueryParameter("utm_campaign"));
    }

    @Test
    public void runAppOpensUrlInPackageElseUrlElseLaunchesPackage() {
        launch();
        String pkg = "com.example.friend";
        // The URL resolves inside the target package, so the started intent is expected to be
        // bound to that package.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("friend://stage/1")).setPackage(pkg), pkg);
        SSGameAppLaunch.runApp(pkg, "friend://stage/1");
        Intent intent = started();
        assertEquals(pkg, intent.getPackage());
        assertEquals("friend://stage/1", intent.getDataString());

        // Only a browser answers this URL, so the started intent carries no package.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/friend")), "com.browser");
        SSGameAppLaunch.runApp(pkg, "https://www.example.com/friend");
        intent = started();
        assertNull(intent.getPackage());
        assertEquals("https://www.example.com/friend", intent.getDataString());

        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        SSGameAppLaunch.runApp(pkg, "nohandler://x");
        intent = started();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals(main, intent.getComponent());
        // Each runApp call starts exactly one activity.
        assertNull(started());
    }
}
