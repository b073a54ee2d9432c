/*
 * Tests SSGameWebLog's queued event logging, reusing SSGamePatcherTest's fixture: its setUp and
 * tearDown, its native shadows, the POST bodies it captures in logs, its status code for the log
 * endpoint (logCode) and its waitUntil polling. Each test queues events, runs the patcher with
 * version(1.0, 0, ""), then calls WebLogger.sendLogs repeatedly until the fake server has had
 * enough POSTs. Each body's "data=" form field is then decoded as JSON.
 */
package kr.co.sysavan;

import static kr.co.sysavan.SSGamePatcherTest.logs;
import static kr.co.sysavan.SSGamePatcherTest.version;
import static kr.co.sysavan.SSGamePatcherTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;

import kr.co.sysavan.sspatcher.OkHttpProvider;
import kr.co.sysavan.sspatcher.WebLogger;
import okhttp3.ConnectionPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGamePatcherTest.Natives.class)
public class SSGameWebLogTest {
    /**
     * The patcher test is used as a fixture object, and its setup and teardown are delegated to
     * below.
     */
    final SSGamePatcherTest patcher = new SSGamePatcherTest();

    @Before
    public void setUp() throws Exception {
        patcher.setUp();
    }

    @After
    public void tearDown() throws Exception {
        patcher.tearDown();
    }

    /**
     * The body must start with "data="; the rest is URL-decoded as UTF-8 and parsed as a JSON
     * object.
     */
    static JSONObject posted(int i) throws Exception {
        String body = logs.get(i);
        assertEquals("data=", body.substring(0, 5));
        return new JSONObject(URLDecoder.decode(body.substring(5), "UTF-8"));
    }

    /** Sends what is queued until the server has had the given number of POSTs. */
    static void sendUntil(int posts) throws InterruptedException {
        // sendLogs is called inside each poll, so an attempt made before the logger is ready is
        // simply repeated.
        waitUntil(() -> {
            WebLogger.getInstance().sendLogs();
            return logs.size() >= posts;
        });
    }

    @Test
    public void logsAreQueuedAndPostedWithTheDeviceFieldsOnceThePatcherHasStarted() throws Exception {
        // The argument is attached to the next logged event only. The later "next" event has no
        // "stage".
        SSGameWebLog.addLogArgs("stage", "3");
        SSGameWebLog.sendLog("clear");
        // Events queued before the patcher runs are still kept and posted once it has.
        patcher.patch(version(1.0, 0, ""));
        sendUntil(1);

        JSONObject first = posted(0);
        assertEquals("cms1 app1 android 1.0 gals", first.getString("cms_id") + " " + first.getString("app_id") + " "
                + first.getString("os") + " " + first.getString("app_ver") + " " + first.getString("variant"));
        assertFalse(first.getString("id").isEmpty());
        JSONArray log = first.getJSONArray("log");
        // The queued "clear" row comes first and carries its "stage" of 3.
        assertEquals("clear 3", log.getJSONObject(0).getString("event") + " " + log.getJSONObject(0).getString("stage"));
        // The patcher's own "start_app" row follows, with "pu" set to "n".
        assertEquals("start_app n", log.getJSONObject(1).getString("event") + " " + log.getJSONObject(1).getString("pu"));

        SSGameWebLog.sendLog("next");
        sendUntil(2);
        log = posted(1).getJSONArray("log");
        // The second POST holds only the new event, so rows that were already sent are not sent
        // again.
        assertEquals(1, log.length());
        assertEquals("next", log.getJSONObject(0).getString("event"));
        assertFalse(log.getJSONObject(0).has("stage"));
    }

    @Test
    public void failedPostPutsTheRowsBack() throws Exception {
        // The first POST gets a 500. Its rows must stay queued so the retry, once the code is back
        // to 200, carries the same log array.
        SSGamePatcherTest.logCode = 500;
        SSGameWebLog.sendLog("clear");
        patcher.patch(version(1.0, 0, ""));
        sendUntil(1);
        SSGamePatcherTest.logCode = 200;
        sendUntil(2);

        assertEquals(posted(0).getJSONArray("log").toString(), posted(1).getJSONArray("log").toString());
        assertEquals("clear", posted(1).getJSONArray("log").getJSONObject(0).getString("event"));
    }

    /** A sent batch gives its connection back; after a database upgrade logs are kept and sent again. */
    @Test
    public void sentBatchReleasesItsConnectionAndUpgradedDatabaseStillLogs() throws Exception {
        SSGameWebLog.sendLog("clear");
        patcher.patch(version(1.0, 0, ""));
        sendUntil(1);
        // Waits for the logger's "sending" flag to clear. After that, every pooled connection must
        // be idle, which shows the response was closed.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(WebLogger.getInstance(), "sending"));
        ConnectionPool pool = OkHttpProvider.getClient().connectionPool();
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());

        android.database.sqlite.SQLiteOpenHelper db = ReflectionHelpers.getField(WebLogger.getInstance(), "dbHelper");
        // onUpgrade from 1 to 2 is called directly on the live database, and a later event must
        // still be stored and posted.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        SSGameWebLog.sendLog("upgraded");
        sendUntil(2);
        assertEquals("upgraded", posted(1).getJSONArray("log").getJSONObject(0).getString("event"));
    }
}
