/*
 * Checks EventManager's loggers end to end through the payloads recorded by SdkAPIManager. Each
 * test resets the singleton, calls init with a log level, developer ID and session ID, and logs
 * events. It then reads the JSON bulks sent since its last read. Uploads run as AsyncTasks on one
 * test-owned thread, so sent() can wait for them before reading. Other tests cover level
 * filtering, settings restored by a later parameterless getInstance, long session IDs, timed
 * events and the UTC offset string.
 */
package com.dorlebex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorlebex.sdk.api.server_connect.SdkAPIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private Context ctx;
    private EventManager events;
    private int mark;
    private final TimeZone zone = TimeZone.getDefault();
    /** The uploads' background thread, one task after another, so a test can wait for all of them. */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Routes Robolectric's AsyncTask work to the uploads executor instead of its default one.
        ShadowPausedAsyncTask.overrideExecutor(uploads);
        ctx = RuntimeEnvironment.getApplication();
        // Clears the singleton so each test builds a fresh EventManager rather than inheriting one
        // from an earlier test.
        ReflectionHelpers.setStaticField(EventManager.class, "instance", null);
        events = EventManager.getInstance(ctx);
        // The payload list keeps growing across tests, so only entries after this mark belong to
        // the current test.
        mark = SdkAPIManager.getSdkApiInstance(ctx).getSentPayloads().size();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        uploads.shutdownNow();
    }

    private void init(int level, String developer, long session) throws Exception {
        // init takes its settings as JSON under the keys log_level, DeveloperID and SessionID.
        events.init(ctx, new JSONObject().put("log_level", level).put("DeveloperID", developer).put("SessionID", session));
    }

    /** The payloads sent since the last call: posted work run, the uploads queued so far waited for. */
    private List<JSONObject> sent() throws Exception {
        // Runs main-looper work first, because that work may be what queues uploads.
        shadowOf(Looper.getMainLooper()).idle();
        // The empty task runs only after every earlier upload on the single thread, so get()
        // returns once they have all finished (or fails after 10 s).
        uploads.submit(() -> { }).get(10, TimeUnit.SECONDS);
        List<String> all = SdkAPIManager.getSdkApiInstance(ctx).getSentPayloads();
        List<JSONObject> out = new ArrayList<>();
        for (String s : all.subList(mark, all.size())) out.add(new JSONObject(s));
        mark = all.size();
        return out;
    }

    private static JSONObject params(JSONObject bulk) throws Exception {
        // Every bulk in these tests is expected to hold exactly one entry.
        assertEquals(1, bulk.getJSONArray("Entries").length());
        return bulk.getJSONArray("Entries").getJSONObject(0).getJSONObject("EventParams");
    }

    @Test
    public void everyLoggerSendsOneBulk() throws Exception {
        // Level 5 is high enough that no event below is filtered out.
        init(5, "dev-1", 77);
        EventData data = new EventData();
        data.addParamsFromJson("{\"Score\":12}");
        events.logEventSimple(ctx, "W", "S", 1, "cat", "act", "lab");
        events.logEventWithIntField(ctx, "W", "S", 1, "cat", "act", "lab", 9);
        events.logEventWithData(ctx, "W", "S", 1, data, "cat", "act", "lab");
        events.logImpression(ctx, "W", "S", "cat", "act", "adv", "item", 1);
        events.logOrganicImpression(ctx, "W", "S", "cat", "act", "item", 2);
        events.logContentClick(ctx, "W", "S", "cat", "act", "item", 3);
        events.logSponsoredClick(ctx, "W", "S", "cat", "adv", "item", 4);
        events.logSponsoredConversion(ctx, "W", "S", null, "act", "adv", "item", 5, 6, 7);
        events.logInstallCompleted(ctx, "W", "S", "cat", "adv", "item", 8);
        events.logEventStart("W", "S", 1, 42, "cat", "act", "lab", "item");
        // Eleven logger calls give ten bulks, because the start/end pair sends a single event.
        events.logEventEnd(ctx, "W", "S", 42);

        List<JSONObject> bulks = sent();
        assertEquals(10, bulks.size());
        List<String> kinds = new ArrayList<>();
        int scores = 0;
        for (JSONObject bulk : bulks) {
            JSONObject device = bulk.getJSONObject("DeviceParams");
            assertEquals("dev-1", device.getString("DeveloperID"));
            assertEquals(ctx.getPackageName(), device.getString("PackageID"));
            JSONObject p = params(bulk);
            assertEquals(77, p.getLong("SessionID"));
            assertEquals("W", p.getString("WidgetType"));
            kinds.add(p.getString("Category") + "/" + p.getString("Action"));
            scores += p.optInt("Score");
        }
        // Only the logEventWithData entry carries Score, so the sum is exactly its 12.
        assertEquals(12, scores);
        // The impression, click, conversion and install loggers send fixed category/action pairs.
        // For example, logContentClick sends "Content Click" with the passed category "cat" as its
        // action.
        assertTrue(kinds.toString(), kinds.contains("Sponsored Content/Conversion")
                && kinds.contains("Sponsored Content/Install Completed") && kinds.contains("Content Click/cat")
                && kinds.contains("Organic Content/cat") && kinds.contains("Sponsored Content/Click"));
    }

    @Test
    public void eventAboveLogLevelIsNotSentAndParameterlessInitRestoresSettings() throws Exception {
        // At level 0 only level-0 events pass: the level-1 event and the content click are
        // dropped.
        init(0, "dev-2", 5);
        events.logEventSimple(ctx, "W", "S", 1, "high", "a", "l");
        events.logContentClick(ctx, "W", "S", "cat", "act", "item", 0);
        events.logEventSimple(ctx, "W", "S", 0, "low", "a", "l");
        List<JSONObject> bulks = sent();
        assertEquals(1, bulks.size());
        assertEquals("low", params(bulks.get(0)).getString("Category"));

        // Stores level 3 and dev-3. The singleton is then cleared, so the new instance must
        // restore these settings without any init call.
        init(3, "dev-3", 5);
        ReflectionHelpers.setStaticField(EventManager.class, "instance", null);
        events = EventManager.getInstance(ctx);
        // Level 4 is above the restored 3 and is dropped; level 3 is kept.
        events.logEventSimple(ctx, "W", "S", 4, "high", "a", "l");
        events.logEventSimple(ctx, "W", "S", 3, "kept", "a", "l");
        bulks = sent();
        assertEquals(1, bulks.size());
        assertEquals("dev-3", bulks.get(0).getJSONObject("DeviceParams").getString("DeveloperID"));
        // The session ID is not restored; the new instance reports -1.
        assertEquals(-1, params(bulks.get(0)).getLong("SessionID"));
    }

    @Test
    public void sessionIdPastTheIntRangeIsSentWhole() throws Exception {
        // 5000000000 is past the int maximum of 2147483647, so any narrowing to int would change
        // the value that is sent.
        init(1, "dev", 5000000000L);
        events.logEventSimple(ctx, "W", "S", 1, "cat", "act", "lab");
        assertEquals(5000000000L, params(sent().get(0)).getLong("SessionID"));
    }

    @Test
    public void eventEndAddsDurationAndForgetsTheId() throws Exception {
        init(2, "dev", 1);
        events.logEventStart("W", "S", 2, 7, "timed", "act", "lab", "item");
        // Level 3 is above the configured 2, so this start is never tracked.
        events.logEventStart("W", "S", 3, 8, "too-high", "act", "lab", "item");
        // The 20 ms pause gives the Duration a known lower bound.
        Thread.sleep(20);
        events.logEventEnd(ctx, "W", "S", 7);
        // The second end of id 7 sends nothing, because the first end forgot that id.
        events.logEventEnd(ctx, "W", "S", 7);
        // Id 8 was filtered at start and id 9 never started, so neither sends a bulk; one bulk
        // remains in total.
        events.logEventEnd(ctx, "W", "S", 8);
        events.logEventEnd(ctx, "W", "S", 9);
        List<JSONObject> bulks = sent();
        assertEquals(1, bulks.size());
        JSONObject p = params(bulks.get(0));
        assertEquals("timed", p.getString("Category"));
        assertEquals("item", p.getString("ItemID"));
        assertTrue(p.toString(), p.getInt("Duration") >= 20);
    }

    @Test
    public void utcOffsetKeepsWholeHoursWithSign() {
        // Offsets keep the sign and are cut to whole hours: +05:30 gives "+05", -03:30 gives
        // "-03", and GMT gives "+00".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        assertEquals("+09", TimeZoneUtils.getUtcOffsetString());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        assertEquals("+05", TimeZoneUtils.getUtcOffsetString());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        assertEquals("-03", TimeZoneUtils.getUtcOffsetString());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        assertEquals("+00", TimeZoneUtils.getUtcOffsetString());
    }
}
