/*
 * Robolectric tests for SSGameUtils' static helpers: timestamp arithmetic on yyyyMMddHHmmss
 * strings, app version and TV detection, a device id cached in memory and in a file or taken from
 * another app's provider, network type codes, the CS email and web intents, and app termination.
 * Most tests launch AppActivity first, since the helpers work through that activity and its
 * application. Package, network and process state are faked through Robolectric shadows.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.UdidManager;
import kr.co.sysavan.sspatcher.WebLogger;

@RunWith(RobolectricTestRunner.class)
public class SSGameUtilsTest {
    private static AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * A negative type means no active network at all. Otherwise the NetworkInfo carries the given
     * type and subtype, and the connected flag sets both its DetailedState and its State.
     */
    private static void setNetwork(AppActivity act, int type, int subtype, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) act.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void timeHelpers() {
        // The default time zone is JVM-wide, so it is pinned to Seoul (UTC+9) here and restored in
        // finally.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            // 1.5 s after the epoch is 00:00:01 UTC, which is 09:00:01 in Seoul. The half second
            // is dropped.
            assertEquals("19700101090001", SSGameUtils.convertTimeFrom1970Time(1.5));
            // 23:59:59 plus 2 s rolls over to 00:00:01 the next day. 2024 is a leap year, so the
            // next day is 29 February.
            assertEquals("20240229000001", SSGameUtils.getTimeWithDelta("20240228235959", 2));
            // Input that cannot be parsed gives an empty string.
            assertEquals("", SSGameUtils.getTimeWithDelta("bad", 2));
            // The result is the second time minus the first: 00:00 minus 01:00 gives -3600.
            assertEquals(-3600, SSGameUtils.getElapsedTimeInSec("20240101010000", "20240101000000"));
            // 9 hours × 3600 = 32400 seconds.
            assertEquals(32400, SSGameUtils.getTimeZoneOffsetInSec());
            assertEquals(SSGameUtils.convertTimeFrom1970Time(SSGameUtils.timeFrom1970() + 90),
                    SSGameUtils.getLocalTimeWithDelta(90));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void appVersionAndTvMode() {
        AppActivity act = launch();
        // The version name is patched into the shadow package info that getAppVersion reads.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.2.3";
        assertEquals("1.2.3", SSGameUtils.getAppVersion());
        assertFalse(SSGameUtils.getIsTVMode());
        // Declaring the leanback feature is what turns TV mode on.
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(SSGameUtils.getIsTVMode());
    }

    @Test
    public void deviceIdKeptInItsFile() {
        launch();
        // Clearing the static cache forces an id to be produced anew.
        ReflectionHelpers.setStaticField(UdidManager.class, "udid", null);
        String id = SSGameUtils.getUniqueDeviceId();
        // 36 lowercase hex digits and hyphens: the text form of a UUID.
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertEquals(id, SSGameUtils.getUniqueDeviceId());
        assertEquals(id, FileUtil.readUtf8Text(FileUtil.getInternalFile("sysavan/.common/sspatcheruid")));
        // With the cache cleared again, the same id must come back from the file rather than a new
        // one being made.
        ReflectionHelpers.setStaticField(UdidManager.class, "udid", null);
        assertEquals(id, SSGameUtils.getUniqueDeviceId());
    }

    /** A device without an id file takes the id that another of the maker's apps serves. */
    @Test
    public void deviceIdReusedFromAnotherApp() {
        AppActivity act = launch();
        // Both the cache and the file are removed, so the only source left is the other app.
        ReflectionHelpers.setStaticField(UdidManager.class, "udid", null);
        FileUtil.getInternalFile("sysavan/.common/sspatcheruid").delete();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.friend";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.example.friend.ssipdp";
        provider.name = SSInterProcessDataProvider.class.getName();
        provider.packageName = other.packageName;
        other.providers = new ProviderInfo[]{provider};
        // The fake package declares a provider of the same SSInterProcessDataProvider class, under
        // its own authority.
        shadowOf(act.getPackageManager()).installPackage(other);
        // The other app's provider (under Robolectric it reads this app's store)
        Robolectric.setupContentProvider(SSInterProcessDataProvider.class, provider.authority);
        // The id is stored under the key "SSUDID.ssudid" in the provider's store.
        SSInterProcessDataProvider.putString(act, "SSUDID.ssudid", "friend-udid-0001");

        assertEquals("friend-udid-0001", SSGameUtils.getUniqueDeviceId());
        // The borrowed id is also written to this app's own file.
        assertEquals("friend-udid-0001", FileUtil.readUtf8Text(FileUtil.getInternalFile("sysavan/.common/sspatcheruid")));
    }

    @Test
    public void networkStateMapping() {
        AppActivity act = launch();
        // The expected codes are: no network gives 0, WiFi gives 2, LTE mobile gives 3, connected
        // ethernet gives 2, and disconnected ethernet gives 0.
        setNetwork(act, -1, 0, false);
        assertEquals(0, SSGameUtils.getNetworkState());
        setNetwork(act, ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(2, SSGameUtils.getNetworkState());
        setNetwork(act, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertEquals(3, SSGameUtils.getNetworkState());
        setNetwork(act, ConnectivityManager.TYPE_ETHERNET, 0, true);
        assertEquals(2, SSGameUtils.getNetworkState());
        setNetwork(act, ConnectivityManager.TYPE_ETHERNET, 0, false);
        assertEquals(0, SSGameUtils.getNetworkState());
    }

    @Test
    public void csEmailCarriesDeviceInfo() {
        AppActivity act = launch();
        // WebLogger is initialized before the email is built.
        WebLogger.getInstance().initialize(act.getApplication(), "cms", "googlemarket", "gals");
        setNetwork(act, ConnectivityManager.TYPE_WIFI, 0, true);
        // With an empty address and a null title, the default support address and the subject
        // "Game" are used. The true flag appends a device block after a dashed line.
        assertTrue(SSGameUtils.sendCSEmail("", null, "Help me", true));
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Help me\n\n--------\nAppName: Game\n"));
        assertTrue(body, body.contains("\nDevice: " + Build.DEVICE + "\nOS: android\nOS Version: " + Build.VERSION.RELEASE + "\n"));
        assertTrue(body, body.contains("\nNetworkState: WiFi\nAvailableStorage: "));

        // With the flag false, the body is exactly the given text, with nothing appended.
        assertTrue(SSGameUtils.sendCSEmail("cs@x.example", "Hi", "plain", false));
        assertEquals("plain", shadowOf(act).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openWebPage() {
        AppActivity act = launch();
        SSGameUtils.openWebPage("https://www.example.com/notice");
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/notice", intent.getDataString());
    }

    @Test
    public void terminateApp() {
        AppActivity act = launch();
        // One call both finishes the activity and kills the process, which the shadow records
        // instead of exiting.
        SSGameUtils.terminateApp();
        assertTrue(act.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
