/*
 * Robolectric tests for SSGameIServiceAPI's player, meta, counter and event calls against a
 * MockWebServer. setUp points a newly created SSApiClient at the mock server through the system
 * property sspatcher.api.url, which is set only while the activity starts. Each call reports
 * through a native callback that ShadowApi records as [name, args...]. Callbacks arrive
 * asynchronously, so await polls the list and drains the main looper until the expected count is
 * reached. Responses are queued with reply in call order, and takeRequest lets a test check the
 * path and body that were sent.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.SSApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameIServiceAPITest.ShadowApi.class)
public class SSGameIServiceAPITest {
    /** Each native callback, as its name and arguments. */
    @Implements(SSGameIServiceAPI.class)
    public static class ShadowApi {
        /**
         * A concurrent list, because await reads its size while callbacks may be added from other
         * threads.
         */
        static final List<List<Object>> calls = new CopyOnWriteArrayList<>();

        /**
         * Each callback becomes one list, so a test compares it whole with Arrays.asList("set",
         * true) and the like.
         */
        static void add(Object... args) {
            calls.add(Arrays.asList(args));
        }

        @Implementation protected static void onPlayerRegisterToRealm(boolean ok, boolean isNew) { add("realm", ok, isNew); }
        @Implementation protected static void onPlayerSetMetaByKey(boolean ok) { add("set", ok); }
        @Implementation protected static void onPlayerGetMetaByKey(boolean ok, String v) { add("get", ok, v); }
        /**
         * Only the ok flag is recorded; the key argument is dropped.
         */
        @Implementation protected static void onPlayerClearMetaByKey(boolean ok, String k) { add("clear", ok); }
        @Implementation protected static void onCounter(boolean ok, String k, int v) { add("counter", ok, k, v); }
        @Implementation protected static void onEventList(boolean ok, String events) { add("events", ok, events); }
        /**
         * The event id is not recorded, only ok and the count.
         */
        @Implementation protected static void onEventApply(boolean ok, int id, int count) { add("apply", ok, count); }
    }

    /**
     * Each test instance gets its own server, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * An alias for the shadow's static list, so tests read it under a shorter name.
     */
    private final List<List<Object>> calls = ShadowApi.calls;

    @Before
    public void setUp() throws Exception {
        // Clears callbacks left by the previous test.
        calls.clear();
        server.start();
        String base = server.url("/").toString();
        // A fresh client reads the API base URL when it is made.
        Field f = SSApiClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        System.setProperty("sspatcher.api.url", base.substring(0, base.length() - 1));
        // The property is cleared in finally, so it does not leak into other tests even if
        // start-up throws.
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
        } finally {
            System.clearProperty("sspatcher.api.url");
        }
        // Clears the local meta cache, so values cached by an earlier test cannot answer
        // playerGetLocalMetaByKey.
        SSGameIServiceAPI.clearLocalMeta();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queued responses answer requests in the order the requests arrive.
     */
    private void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /** Runs posted work until the n-th callback has arrived (10 s at most); returns it. */
    private List<Object> await(int n) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s; each round drains the main looper so callbacks
        // posted there run.
        for (int i = 0; i < 1000 && calls.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requires exactly n callbacks, so an extra, unexpected callback fails the test too.
        assertEquals(n, calls.size());
        return calls.get(n - 1);
    }

    /** The job: a new device registers, then sets and gets a meta value with the server's keys. */
    @Test
    public void registersThenSetsAndGetsMeta() throws Exception {
        // The "new":true field becomes the second callback argument, isNew.
        reply("{\"public_key\":\"pub1\",\"private_key\":\"priv1\",\"name\":\"Shark\",\"realm\":\"r1\",\"new\":true}");
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        assertEquals(Arrays.asList("realm", true, true), await(1));
        RecordedRequest reg = server.takeRequest();
        assertEquals("/player/register/", reg.getPath());
        // Registration posts the realm as form data, followed by the device id.
        assertTrue(reg.getBody().readUtf8().startsWith("realm=r1&device_id="));
        assertEquals("Shark", SSGameIServiceAPI.getPlayerName());
        assertTrue(SSGameIServiceAPI.isLoggedIn());

        reply("{\"success\":true}");
        SSGameIServiceAPI.playerSetMetaByKey("coins", "10");
        assertEquals(Arrays.asList("set", true), await(2));
        // The set request posts the value, the private key from registration and the key, in that
        // order.
        assertEquals("value=10&private_key=priv1&key=coins", server.takeRequest().getBody().readUtf8());

        reply("{\"coins\":\"10\"}");
        SSGameIServiceAPI.playerGetMetaByKey("coins");
        // The callback gets the whole response body, not just the value.
        assertEquals(Arrays.asList("get", true, "{\"coins\":\"10\"}"), await(3));
        // The get request is a GET that carries the public key from registration in its query.
        assertEquals("/player/get_meta?public_key=pub1&key=coins", server.takeRequest().getPath());

        // Logout clears the logged-in state without any server round trip being queued.
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
    }

    /**
     * Writes keys, realm and name straight into the SSApiPreference store;
     * storedRegistrationNeedsNoRequest shows the API reads them from there.
     */
    private static void storeRegistration() {
        // commit writes synchronously, so the values are present before the next API call runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("SSApiPreference", Context.MODE_PRIVATE).edit()
                .putString("SSAPI_PUBLIC_KEY", "pub").putString("SSAPI_PRIVATE_KEY", "priv")
                .putString("SSAPI_REALM", "r1").putString("SSAPI_PLAYER_INFO_NAME", "Kept").commit();
    }

    /** A stored registration answers at once without a request. */
    @Test
    public void storedRegistrationNeedsNoRequest() throws Exception {
        storeRegistration();
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        // isNew is false for a stored registration.
        assertEquals(Arrays.asList("realm", true, false), await(1));
        // No request is sent, and the stored name is reported as the player name.
        assertEquals(0, server.getRequestCount());
        assertEquals("Kept", SSGameIServiceAPI.getPlayerName());
    }

    /** An answer without keys is a failed registration, so the next call registers again. */
    @Test
    public void registrationWithoutKeysFailsAndIsRetried() throws Exception {
        // A body with no public or private key counts as a failed registration.
        reply("{\"error\":\"unknown realm\"}");
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        assertEquals(Arrays.asList("realm", false, false), await(1));
        // This body has no "new" field, so isNew comes back false.
        reply("{\"public_key\":\"pub2\",\"private_key\":\"priv2\",\"realm\":\"r1\"}");
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        assertEquals(Arrays.asList("realm", true, false), await(2));
        // Two requests show that the failed registration was not stored.
        assertEquals(2, server.getRequestCount());
    }

    /** A fetched meta value is readable from the local cache, which does not hold it in plain text. */
    @Test
    public void fetchedMetaIsCachedEncrypted() throws Exception {
        String body = "{\"secret\":\"treasure-map\"}";
        reply(body);
        SSGameIServiceAPI.playerGetMetaByKey("secret");
        // Only waits for the fetch; the value is then read back through the local cache.
        await(1);
        assertEquals(body, SSGameIServiceAPI.playerGetLocalMetaByKey("secret"));
        // Reads the private static mInfo map by reflection to see the raw cached form.
        Field f = SSGameIServiceAPI.class.getDeclaredField("mInfo");
        f.setAccessible(true);
        String stored = String.valueOf(((Map<?, ?>) f.get(null)).get("secret"));
        // The raw cached entry must not contain the plain text of the body.
        assertFalse(stored.contains("treasure"));
        SSGameIServiceAPI.clearLocalMeta();
        // After clearLocalMeta, a missing key reads back as "".
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("secret"));
    }

    /** An empty meta value reaches the game and is cached as empty. */
    @Test
    public void emptyMetaValueIsPassedOnAndReadsBackEmpty() throws Exception {
        // An empty response body.
        reply("");
        SSGameIServiceAPI.playerGetMetaByKey("bio");
        assertEquals(Arrays.asList("get", true, ""), await(1));
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("bio"));
    }

    /** The event list keeps events open to several entries or not yet applied; a counter is read. */
    @Test
    public void eventsAreFilteredAndCounterRead() throws Exception {
        // Four entries: id 1 allows multiple and is kept despite 3 uses; id 2 is unused and kept;
        // id 3 is single-use, already applied and dropped; the bare 7 is not an object and is
        // dropped. That leaves ids 1 and 2, in order.
        reply("[{\"id\":1,\"allow_multiple\":true,\"applied_count\":3},{\"id\":2,\"applied_count\":0},"
                + "{\"id\":3,\"allow_multiple\":false,\"applied_count\":1},7]");
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // GMT-05:00 is -5 × 3600 = -18000 seconds, the tz_offset expected in the request path.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-05:00"));
        try {
            SSGameIServiceAPI.eventList(true);
        } finally {
            // The zone is restored before await, yet the request still carries -18000, so the
            // offset is read when eventList is called.
            java.util.TimeZone.setDefault(zone);
        }
        List<Object> events = await(1);
        assertEquals(true, events.get(1));
        JSONArray kept = new JSONArray((String) events.get(2));
        assertEquals(2, kept.length());
        assertEquals(1, kept.getJSONObject(0).getInt("id"));
        assertEquals(2, kept.getJSONObject(1).getInt("id"));
        assertTrue(server.takeRequest().getPath().contains("&tz_offset=-18000&"));

        reply("{\"value\":42}");
        SSGameIServiceAPI.counter("stars", true);
        // The callback reports the counter name and the "value" field of the response.
        assertEquals(Arrays.asList("counter", true, "stars", 42), await(2));
        RecordedRequest req = server.takeRequest();
        // counter posts to /counter/<name>; with true its body is value=1.
        assertEquals("POST /counter/stars HTTP/1.1", req.getRequestLine());
        assertEquals("value=1", req.getBody().readUtf8());
    }

    /** Calls every request from the n-th callback on: each must report failure, nothing cached. */
    private void expectAllFail(int n) throws Exception {
        // Six calls with no successful response available; each must produce one callback.
        SSGameIServiceAPI.playerSetMetaByKey("k", "v");
        SSGameIServiceAPI.playerGetMetaByKey("k");
        SSGameIServiceAPI.playerClearMetaByKey("k", "tag");
        SSGameIServiceAPI.counter("stars", false);
        SSGameIServiceAPI.eventList(false);
        SSGameIServiceAPI.eventApply(5);
        // Waits for all six calls; only each one's ok flag is checked, not their order.
        await(n + 6);
        for (List<Object> call : calls.subList(n, n + 6)) {
            assertEquals(call.toString(), false, call.get(1));
        }
        // A failed get leaves nothing in the local cache.
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("k"));
    }

    /** Offline, and on an HTTP error, every call reports failure. */
    @Test
    public void offlineAndHttpErrorsFail() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored for the second half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        assertEquals(Arrays.asList("realm", false, false), await(1));
        expectAllFail(1);
        // While offline, no request reaches the server.
        assertEquals(0, server.getRequestCount());

        // Clears the offline callbacks so the second half counts from zero.
        calls.clear();
        shadowOf(cm).setActiveNetworkInfo(online);
        for (int i = 0; i < 7; i++) server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":true}"));
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        assertEquals(Arrays.asList("realm", false, false), await(1));
        // Stores a registration so the following calls have keys and actually reach the server.
        storeRegistration();
        SSGameIServiceAPI.playerRegisterToRealm("r1");
        // Waits only for the second registration's callback; its result is not checked.
        await(2);
        expectAllFail(2);
        assertEquals(7, server.getRequestCount());
    }
}
