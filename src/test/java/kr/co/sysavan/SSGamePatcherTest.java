/*
 * Robolectric tests for SSGamePatcher. A MockWebServer is set as the HTTP proxy, so requests for
 * the CDN URLs reach a dispatcher that serves bytes from files by full URL and records each
 * request in got. Posts to URLs ending in q.php are kept in logs and answered with logCode. The
 * Natives shadow records native callbacks in order, and its onCheckToBeUpdatedFile returns extra
 * as the list of files to fetch. patch serves a version file and planned files, calls initPatcher
 * and waits for "complete". setUp replaces the Patcher and WebLogger singletons and deletes
 * internal files, so tests share no state.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.FileUtil;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.WebLogger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGamePatcherTest.Natives.class)
public class SSGamePatcherTest {
    @Implements(SSGamePatcher.class)
    public static class Natives {
        /**
         * A synchronized list, because waitUntil reads it while callbacks may be added from other
         * threads.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * JSON returned to the patcher as the files to fetch; "[]" plans none.
         */
        static String extra = "[]";

        @Implementation protected static void onNotiDownloadStatus(int c, int t) { calls.add(c + "/" + t); }
        @Implementation protected static void onPatchComplete() { calls.add("complete"); }
        @Implementation protected static void onFirstTimeAppInstall() { calls.add("first"); }
        @Implementation protected static void onEventPopupClosed(boolean needUpdate) { calls.add("closed " + needUpdate); }
        /**
         * Records the list config it receives, for example "list L" for list.json data "L", and
         * returns extra.
         */
        @Implementation protected static String onCheckToBeUpdatedFile(String list) { calls.add("list " + list); return extra; }
    }

    static final String CDN = "http://fs.cdn.example/app/";
    static final String VERSION = CDN + "version/cms1_gals";
    /**
     * Bytes served per full URL; a URL missing from the map gets 404.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * File URLs in arrival order; log posts are not added here.
     */
    static final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile because the dispatcher reads it on the server's thread while tests set it on
     * theirs.
     */
    static volatile int logCode = 200;
    static MockWebServer server;
    Activity act;
    Application app;

    @Before
    public void setUp() throws Exception {
        // The patcher and the web logger are singletons kept between tests: start each test with new ones.
        set(Patcher.class, "instance", null);
        set(WebLogger.class, "instance", null);
        ((List<?>) get(WebLogger.class, "pendingQueries")).clear();
        files.clear(); got.clear(); logs.clear(); Natives.calls.clear(); Natives.extra = "[]"; logCode = 200;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // The request line is "GET <target> HTTP/1.1". Through a proxy, the target is the
                // absolute URL, so element 1 is the full URL that keys files.
                String url = r.getRequestLine().split(" ")[1];
                // The code is read before the body; log posts are answered without being added to
                // got.
                if (url.endsWith("q.php")) { int code = logCode; logs.add(r.getBody().readUtf8()); return new MockResponse().setResponseCode(code).setBody("ok"); }
                got.add(url);
                byte[] b = files.get(url);
                return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(b));
            }
        });
        server.start();
        // The proxy system properties send plain-HTTP requests to the mock server; tearDown clears
        // them again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        // The installed versionName becomes "1.0", against which app_info.version is compared: 1.0
        // shows no notice, while 1.5 and 2.0 count as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Deletes files an earlier test left in internal storage; listFiles may return null, which
        // the loop allows.
        File[] old = FileUtil.getInternalFile("").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        // Both flags are static, so they are reset to defaults for each test.
        SSGamePatcher.setUnityMode(false);
        SSGamePatcher.setStartWithoutVersionInfo(false);
        // list.json is served by default with data "L", which the game receives as "list L".
        files.put(CDN + "list.json", "{\"version\":2,\"data\":\"L\"}".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(null, v);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(null);
    }

    static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, draining the main looper each round.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, then the assert, so a timeout fails with the condition still false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    static String md5(byte[] b) throws Exception {
        // %032x pads to 32 hex digits, so a digest with leading zero bytes still matches a
        // 32-character checksum; signum 1 keeps the value positive.
        return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /**
     * Builds a version file: list.json with an empty checksum, app_info with version, force_update
     * and notice, and the given events.
     */
    static String version(double appVersion, int force, String events) {
        return "{\"version\":3,\"listdata\":{\"url\":\"" + CDN + "list.json\",\"checksum\":\"\",\"localpath\":\"list.json\"},"
                + "\"app_info\":{\"version\":" + appVersion + ",\"force_update\":" + force + ",\"notice\":\"New app\"},"
                + "\"event\":[" + events + "]}";
    }

    /**
     * An alert event that ends in 2099; type is the exposure kind (times, until_ok, period) and
     * value is its count or gap.
     */
    static String alert(String id, String type, int value, String start) {
        return "{\"event_id\":\"" + id + "\",\"start_date\":\"" + start + "\",\"end_date\":\"20991231000000\",\"url\":\"http://x.example/" + id + "\","
                + "\"dialog\":{\"type\":\"alert\",\"title\":\"" + id + "\",\"message\":\"m\",\"ok_btn\":\"OK\",\"close_btn\":\"Close\"},"
                + "\"expose\":{\"type\":\"" + type + "\",\"value\":" + value + "}}";
    }

    /** Serves the version file and the planned files, starts the patcher as the game does, waits for it to end. */
    void patch(String version, String... urlAndBody) throws Exception {
        files.put(VERSION, version.getBytes());
        StringBuilder plan = new StringBuilder("[");
        // Arguments come in url/body pairs: each body is served at its url, and the url goes into
        // the plan with the body's md5. For example, ("…/a.bin","AAA") adds
        // {"url":"…/a.bin","checksum":md5("AAA")}.
        for (int i = 0; i < urlAndBody.length; i += 2) {
            files.put(urlAndBody[i], urlAndBody[i + 1].getBytes());
            plan.append(i == 0 ? "" : ",").append("{\"url\":\"").append(urlAndBody[i]).append("\",\"checksum\":\"")
                    .append(md5(urlAndBody[i + 1].getBytes())).append("\"}");
        }
        // The plan is what onCheckToBeUpdatedFile returns to the patcher.
        Natives.extra = plan.append("]").toString();
        SSGamePatcher.initPatcher("cms1", "app1");
        waitUntil(() -> Natives.calls.contains("complete"));
    }

    @Test
    public void initPatcherDownloadsVersionListAndPlannedFiles() throws Exception {
        patch(version(1.0, 0, ""), CDN + "res/a.bin", "AAA", CDN + "res/b.bin", "BBB");

        // The version file comes first and list.json second; the planned files follow in any
        // order, so they are compared as a set.
        assertEquals(List.of(VERSION, CDN + "list.json"), got.subList(0, 2));
        assertEquals(Set.of(CDN + "res/a.bin", CDN + "res/b.bin"), new HashSet<>(got.subList(2, got.size())));
        // Order of callbacks: first install, the list, progress from 0/2 to 2/2, then complete.
        assertEquals(List.of("first", "list L", "0/2", "1/2", "2/2", "complete"), Natives.calls);
        assertEquals("BBB", SSGamePatcher.getTextDataFromUrl(CDN + "res/b.bin"));
    }

    @Test
    public void unityModeHandsTheListToTheHandlerAndResumes() throws Exception {
        final List<String> unity = Collections.synchronizedList(new ArrayList<String>());
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            public void onUnityCheckToBeUpdatedFileUnity(String l) { unity.add("list " + l); }
            public void onUnityEventPopupClosed(boolean u) { }
            public void onUnityFirstTimeAppInstall() { unity.add("first"); }
            public void onUnityNotiDownloadStatus(int c, int t) { unity.add(c + "/" + t); }
            public void onUnityPatchComplete() { unity.add("complete"); }
        });
        SSGamePatcher.setUnityMode(true);
        files.put(VERSION, version(1.0, 0, "").getBytes());
        files.put(CDN + "u.bin", "U".getBytes());
        SSGamePatcher.initPatcher("cms1", "app1");
        // After handing over the list, the patcher waits until resumeCheckToBeUpdatedFile supplies
        // the plan.
        waitUntil(() -> unity.contains("list L"));
        SSGamePatcher.resumeCheckToBeUpdatedFile("[{\"url\":\"" + CDN + "u.bin\",\"checksum\":\"" + md5("U".getBytes()) + "\"}]");
        waitUntil(() -> unity.contains("complete"));
        // The mode is static, so it is switched back for the tests that follow.
        SSGamePatcher.setUnityMode(false);

        assertEquals(List.of("first", "list L", "0/1", "1/1", "complete"), unity);
        assertTrue(SSGamePatcher.isPatchFileExist(CDN + "u.bin"));
        assertTrue(Natives.calls.isEmpty());
    }

    @Test
    public void patchedFilesAreFoundByTheirUrls() throws Exception {
        String url = CDN + "res/t.txt";
        patch(version(1.0, 0, ""), url, "hello");

        // The path after the host, "app/res/t.txt", becomes "app_res_t.txt" with its slashes
        // turned into underscores.
        assertEquals("app_res_t.txt", SSGamePatcher.convertUrlToLocalPath(url));
        String path = SSGamePatcher.getPatchFilePath(url);
        assertTrue(path.endsWith("/app_res_t.txt"));
        assertEquals(md5("hello".getBytes()), SSGamePatcher.calcMD5(path));
        // calcMD5 of a missing file returns "".
        assertEquals("", SSGamePatcher.calcMD5(path + ".none"));
        assertTrue(SSGamePatcher.isPatchFileExist(url));
        assertFalse(SSGamePatcher.isPatchFileExist(CDN + "res/none"));
        assertEquals("hello", SSGamePatcher.getTextDataFromUrl(url));
        assertEquals("", SSGamePatcher.getTextDataFromUrl(CDN + "res/none"));
        // getListConfig returns the stored list data "L".
        assertEquals("L", SSGamePatcher.getListConfig());
    }

    @Test
    public void showEventsShowsTheImagePopupWhoseOkTellsTheGameAndOpensTheMarketWithReferrer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 200×100 PNG is served as the popup image.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        files.put(CDN + "ev.png", png.toByteArray());
        // An image event whose ok_rect and close_rect split the image into left and right halves;
        // it stays exposed until OK.
        patch(version(1.0, 0, "{\"event_id\":\"img1\",\"start_date\":\"20000101000000\",\"end_date\":\"20991231000000\","
                + "\"url\":\"market://details?id=com.other.app\",\"dialog\":{\"type\":\"image\",\"image\":{\"url\":\"" + CDN
                + "ev.png\",\"checksum\":\"" + md5(png.toByteArray()) + "\",\"localpath\":\"ev.png\"},"
                + "\"ok_rect\":[0,0,100,100],\"close_rect\":[100,0,100,100]},\"expose\":{\"type\":\"until_ok\",\"value\":0}}"));
        ViewGroup content = act.findViewById(android.R.id.content);
        // The child count is taken before the popup is added, so the popup is found at this index.
        int views = content.getChildCount();

        SSGamePatcher.showEvents();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup popup = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(views)).getChildAt(0)).getChildAt(0);
        ViewGroup.MarginLayoutParams close = (ViewGroup.MarginLayoutParams) popup.getChildAt(2).getLayoutParams();
        // The close area's right edge matches the popup width within 1 px, because close_rect ends
        // at x=100+100=200, the image's full width.
        assertEquals(popup.getLayoutParams().width, close.leftMargin + close.width, 1);
        // Child 1 is the OK area.
        popup.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String opened = shadowOf(app).getNextStartedActivity().getDataString();
        // The market link gets a URL-encoded referrer whose utm_medium is evtpopup and whose
        // utm_campaign is the event id.
        assertTrue(opened, opened.startsWith("market://details?id=com.other.app&referrer=utm_source%3D"));
        assertTrue(opened, opened.endsWith("%26utm_medium%3Devtpopup%26utm_campaign%3Dimg1"));
        // OK removes the popup and reports "closed true".
        assertEquals(views, content.getChildCount());
        assertEquals("closed true", Natives.calls.get(Natives.calls.size() - 1));

        // OK ends an until-OK event, but the popup a push message links to is shown once more.
        kr.co.sysavan.sspatcher.PrefUtil.setAppProperty(app, "sspatcher_linked_popup_event_id_prefix", "img");
        // Long.MAX_VALUE keeps the linked-popup setting from expiring during the test.
        kr.co.sysavan.sspatcher.PrefUtil.setAppProperty(app, "sspatcher_linked_popup_expired_time", String.valueOf(Long.MAX_VALUE));
        // Expects the popup once more (views+1) and then not again (views).
        for (int shown : new int[]{views + 1, views}) {
            SSGamePatcher.showEvents();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, content.getChildCount());
            if (shown > views) {
                popup = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(views)).getChildAt(0)).getChildAt(0);
                // The re-shown popup keeps the same close-area layout.
                assertEquals(close.leftMargin, ((ViewGroup.MarginLayoutParams) popup.getChildAt(2).getLayoutParams()).leftMargin);
            }
            // Removes the added views so each round counts from views; when nothing was added,
            // this removes nothing.
            content.removeViews(views, content.getChildCount() - views);
        }
    }

    @Test
    public void fileWhoseMd5MatchesIsKeptAndStaleOneReplaced() throws Exception {
        // Pre-existing files at the patch paths: a.bin matches its md5 and is kept, while b.bin is
        // stale.
        java.nio.file.Files.write(new File(SSGamePatcher.getPatchFilePath(CDN + "a.bin")).toPath(), "AAA".getBytes());
        java.nio.file.Files.write(new File(SSGamePatcher.getPatchFilePath(CDN + "b.bin")).toPath(), "old".getBytes());
        patch(version(1.0, 0, ""), CDN + "a.bin", "AAA", CDN + "b.bin", "BBB");

        assertFalse(got.contains(CDN + "a.bin"));
        assertTrue(got.contains(CDN + "b.bin"));
        assertEquals("BBB", SSGamePatcher.getTextDataFromUrl(CDN + "b.bin"));
        // Progress still counts both planned files even though only b.bin was fetched.
        assertTrue(Natives.calls.containsAll(List.of("0/2", "1/2", "2/2", "complete")));
    }

    /** A list that fails to download leaves the game the list stored by an earlier run. */
    @Test
    public void failedListDownloadKeepsTheStoredList() throws Exception {
        patch(version(1.0, 0, ""));
        set(Patcher.class, "instance", null);
        // Makes list.json 404 for the second run.
        files.remove(CDN + "list.json");
        Natives.calls.clear();
        patch(version(1.0, 0, ""));
        // An index above 1 means list.json was requested again in the second run.
        assertTrue(got.lastIndexOf(CDN + "list.json") > 1);
        assertEquals("L", SSGamePatcher.getListConfig());
    }

    @Test
    public void newerServerAppShowsTheUpdateNoticeAndForcedUpdateExits() throws Exception {
        // Server version 1.5 is newer than 1.0, so a notice appears; Cancel lets the run continue.
        patch(version(1.5, 0, ""));
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("New app", shadowOf(notice).getMessage().toString());
        assertEquals("Cancel", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // force_update 1 with version 2.0 shows a forced dialog; cancelling it finishes the
        // activity.
        files.put(VERSION, version(2.0, 1, "").getBytes());
        SSGamePatcher.initPatcher("cms1", "app1");
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != notice);
        AlertDialog forced = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update", forced.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        forced.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        // The forced run reaches neither complete nor first, so each appears only once from the
        // first run.
        assertEquals(1, Collections.frequency(Natives.calls, "complete"));
        assertEquals(1, Collections.frequency(Natives.calls, "first"));
    }

    @Test
    public void failedFirstConnectionShowsRetryUnlessStartingWithoutVersionInfo() throws Exception {
        // No version file is served, so the run fails; the executor's completed task count shows
        // when it has ended, because no callback marks it.
        java.util.concurrent.ThreadPoolExecutor pool = kr.co.sysavan.sspatcher.ExecutorPool.getExecutor();
        long done = pool.getCompletedTaskCount();
        SSGamePatcher.setStartWithoutVersionInfo(true);
        SSGamePatcher.initPatcher("cms1", "app1");
        waitUntil(() -> pool.getCompletedTaskCount() > done);
        // With startWithoutVersionInfo set, the failure shows no dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());

        SSGamePatcher.setStartWithoutVersionInfo(false);
        SSGamePatcher.initPatcher("cms1", "app1");
        // Without the flag, the failure shows an error dialog with Exit; the version file is then
        // served and the positive button retries.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        files.put(VERSION, version(1.0, 0, "").getBytes());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Natives.calls.contains("complete"));
        // first appears three times, once for each initPatcher call and once for the retry; "0/0"
        // reflects the empty plan.
        assertEquals(List.of("first", "first", "first", "list L", "0/0", "complete"), Natives.calls);
    }

    /** Shows the events once; returns the title of the alert shown (null if none), answering it with OK or Close. */
    String shown(boolean ok) {
        // Remembers the latest dialog so a newly shown one can be told apart; if none is new, the
        // method returns null.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        SSGamePatcher.showEvents();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (d == before) return null;
        d.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each alert's title is its event id.
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void eventsFollowTheirDateWindowExposureTypeAndHourGap() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // GMT makes the test's times predictable; the old zone is restored in finally.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT"));
        try {
            // future starts in 2090 and is never shown, t2 may be shown twice, ok has no url and
            // lasts until OK, and p24 has a period of 24.
            patch(version(1.0, 0, alert("future", "times", 5, "20900101000000") + "," + alert("t2", "times", 2, "20000101000000")
                    + "," + alert("ok", "until_ok", 0, "20000101000000").replace("\"url\":\"http://x.example/ok\",", "") + "," + alert("p24", "period", 24, "20000101000000")));
            // Each showEvents shows at most one alert, the first eligible one in list order.
            assertEquals("t2", shown(false));
            assertEquals("ok", shown(false));
            assertEquals("p24", shown(false));
            // All three have just been seen, so nothing shows until the two-hour idle below.
            assertNull(shown(false));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(2));
            // t2 uses its second showing; only one alert shows per call.
            assertEquals("t2", shown(false));
            shadowOf(app).checkActivities(true); // OK on an alert without a URL opens nothing
            // Close did not end ok, so it shows again, and this time it is answered with OK.
            assertEquals("ok", shown(true));
            // OK on the until-OK alert reports "closed true".
            assertEquals("closed true", Natives.calls.get(Natives.calls.size() - 1));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(2));
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+12:00"));
            // t2 has used both showings, ok has ended, p24 is within its gap and future has not
            // started, so nothing shows.
            assertNull(shown(false));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
