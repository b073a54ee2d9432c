/*
 * Robolectric tests of push handling, driven as the push service would drive it: an intent with
 * the GCM receive action is broadcast to the app and the main looper is idled. The results are
 * then read from the shadow notification manager, from the app's sent broadcasts and from stored
 * properties. setUp starts the game's launcher activity, which sets push up, sends it to the
 * background and sets the device clock to real time, because message dates are checked against
 * that clock. One test calls PushConfig and PushManager.init directly, with a listener that logs
 * its calls into heard, and tearDown clears the proxy settings that the image test sets.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.PrefUtil;
import kr.co.sysavan.sspermission.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    /**
     * Real wall-clock time, taken once per test; setUp gives it to the device clock, and the popup
     * test expects an expiry computed from it.
     */
    private final long now = System.currentTimeMillis();
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager nm;
    private final List<String> heard = new ArrayList<>();

    /**
     * Each lifecycle call is logged as a word, with the provider name added on registration, so
     * the order of calls can be checked as one string.
     */
    private final PushListener listener = new PushListener() {
        public void onInit(Context c) { heard.add("init"); }
        public void onRegistered(Context c, PushConfig config) { heard.add("registered " + config.provider); }
        public void onDestroy(Context c) { heard.add("destroy"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm = shadowOf(manager);
        // Each test starts with no callback set on PushManager.
        PushManager.setCallback(null);
        startAndLeave();
        // the messages' dates are checked against the device clock, which Robolectric starts at 1970
        SystemClock.setCurrentTimeMillis(now);
    }

    /** Starts the game, whose launcher activity sets push up, and moves it to the background. */
    private static void startAndLeave() {
        // setup() runs create, start and resume, and pause and stop then put the app in the
        // background, the state in which the tests deliver messages.
        Robolectric.buildActivity(AppActivity.class).setup().pause().stop();
    }

    @After
    public void tearDown() {
        // Removes the proxy that the image test routes HTTP through, so it cannot reach later
        // tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The push service's delivery, broadcast to the manifest's receiver. */
    private void receive(String msgId, String extjson) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("msg_id", msgId);
        // The msg extra is "plain " plus the id, which the config test reads back from the tap
        // intent.
        intent.putExtra("msg", "plain " + msgId);
        if (extjson != null)
            intent.putExtra("extjson", extjson);
        app.sendBroadcast(intent);
        // Idling runs the receiver, and anything it posts, before the caller counts notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown() {
        return nm.getAllNotifications().size();
    }

    /** A message arriving through the receiver is posted on the push channel as it says. */
    @Test
    public void receivedMessageIsPostedAsNotification() throws Exception {
        MockWebServer server = new MockWebServer();
        // The mock server answers the first request it gets with the bytes decoded from the base64
        // text as the image body.
        server.enqueue(new MockResponse().setBody(new Buffer().write(ByteString.decodeBase64(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))));
        server.start();
        // Plain HTTP now goes through the mock server as a proxy, so the example image host is
        // never looked up; a proxied request line carries the absolute URL, which the later check
        // matches.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.putExtra("msg_id", "m1");
            intent.putExtra("badge", "3");
            // The bigpic style needs the image, and touch_evt web with its data should make a tap
            // open that address.
            intent.putExtra("extjson", "{\"style\":\"bigpic\",\"img\":\"http://img.example/p.png\","
                    + "\"title\":\"Title\",\"msg\":\"Text\",\"touch_evt\":\"web\",\"touch_evt_data\":\"http://web.example/\"}");
            app.sendBroadcast(intent);
            // The notification appears only after the download, which finishes outside the main
            // looper, so the test idles and sleeps by turns: at most 100 × 100 ms, about 10
            // seconds, stopping once a notification exists.
            for (int i = 0; i < 100 && shown() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(server.takeRequest().getRequestLine().contains("http://img.example/p.png"));
        } finally {
            // The server is shut down in finally, so a failed wait does not leave it running.
            server.shutdown();
        }
        assertNotNull(manager.getNotificationChannel("sspush_channel_id"));
        assertEquals(1, shown());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("sspush_channel_id", n.getChannelId());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // Title and text come from the extjson, a picture is attached for bigpic, and the tap is
        // expected to view the web address.
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent touch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, touch.getAction());
        assertEquals("http://web.example/", touch.getDataString());

        // The last badge-update broadcast is kept: its count 3 comes from the string extra "3",
        // and its class name must be the launcher activity. If none was sent, badge stays null and
        // the test fails on it.
        Intent badge = null;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction()))
                badge = b;
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(AppActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    /** A message without extjson shows the badge count it carries. */
    @Test
    public void plainMessageSetsItsBadge() {
        // With no extjson the plain msg is shown, and the badge string "4" becomes count 4.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg_id", "b1").putExtra("msg", "plain").putExtra("badge", "4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown());
        Intent badge = null;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction()))
                badge = b;
        assertEquals(4, badge.getIntExtra("badge_count", 0));
    }

    /** The app's config gives the launcher class, icons and colour; a silent one only stores. */
    @Test
    public void pushConfigDrivesNotificationsAndSilentConfigOnlyStores() {
        // The channel is deleted first, so the test can see whether the next init creates it.
        manager.deleteNotificationChannel("sspush_channel_id");
        PushConfig silent = PushConfig.createAdm(app, "adm");
        // A silent config still records the launcher class and its small icon, but it creates no
        // channel.
        silent.silent = true;
        silent.smallIconResId = R.drawable.sspermission_notice;
        PushManager.init(silent, listener);
        assertEquals(AppActivity.class.getName(), PushManager.getDefaultClassName(app));
        assertEquals(R.drawable.sspermission_notice, PushManager.getSmallIconResId(app));
        assertNull(manager.getNotificationChannel("sspush_channel_id"));

        // 0xFF112233 is an opaque ARGB colour; the small icon is set after creation, and the
        // notification is expected to use it.
        PushConfig config = PushConfig.createGcmWithIcons(app, "gcm",
                R.drawable.sspermission_item_read_storage, 0xFF112233);
        config.smallIconResId = R.drawable.sspermission_item_write_storage;
        PushManager.init(config, listener);
        // Expected order: init for the silent config, then destroy and init when the second config
        // replaces it, and a registration reported only for the GCM config.
        assertEquals("[init, destroy, init, registered GoogleGCM]", heard.toString());
        assertNotNull(manager.getNotificationChannel("sspush_channel_id"));

        // The extjson gives only a title; the tap intent must open the launcher class and carry
        // the message text "plain c1" under sspush_msg.
        receive("c1", "{\"title\":\"T\"}");
        assertEquals(1, shown());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(R.drawable.sspermission_item_write_storage, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(0xFF112233, n.color);
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent touch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), touch.getComponent().getClassName());
        assertEquals("plain c1", touch.getStringExtra("sspush_msg"));
    }

    /** unregisterPush silences messages until registerPush; a repeated msg_id shows once. */
    @Test
    public void registrationAndRepeatedMessageId() {
        // After unregisterPush nothing is shown; after registerPush message r2 is shown once, even
        // though it arrives twice.
        SSGamePush.unregisterPush();
        receive("r1", null);
        assertEquals(0, shown());
        SSGamePush.registerPush();
        receive("r2", null);
        assertEquals(1, shown());
        receive("r2", null);
        assertEquals(1, shown());
    }

    /** Expired, outside the include list, too old an app, or a uid seen before: not shown. */
    @Test
    public void filteredMessagesAreNotShown() {
        // Version 2.0 and the US locale are what the filters compare against; the game is started
        // again after the version change.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        startAndLeave();
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // f1 carries an expired_date long past, f2's list leaves out US, and f3 needs version
            // 2.5, above 2.0, so none of them is shown.
            receive("f1", "{\"expired_date\":\"20150312\"}");
            receive("f2", "{\"include_countries\":\"kr, jp\"}");
            receive("f3", "{\"minimum_appversion\":\"2.5\"}");
            assertEquals(0, shown());
            // f4 passes: 1.5 is at most 2.0, and "us" matches the US locale, so the country match
            // ignores case and the list may have no spaces.
            receive("f4", "{\"minimum_appversion\":\"1.5\",\"include_countries\":\"kr,us\"}");
            assertEquals(1, shown());
            // f5 is shown; f6's uid differs only in case and a trailing space and, with
            // ignore_if_equal, it is dropped, leaving two notifications (f4 and f5).
            receive("f5", "{\"uid\":\"Event-7\",\"ignore_if_equal\":true}");
            receive("f6", "{\"uid\":\"event-7 \",\"ignore_if_equal\":true}");
            assertEquals(2, shown());
        } finally {
            // The saved locale is restored so later tests do not run under US.
            Locale.setDefault(saved);
        }
    }

    /** A linked-popup prefix is kept for a day under the names the patcher reads. */
    @Test
    public void linkedPopupPrefixIsStoredForPatcher() {
        // The prefix is stored under the sspatcher_ names, with an expiry of now plus 86,400,000
        // ms, which is one day; the values match exactly because setUp set the device clock to now
        // and idling does not move it.
        receive("p1", "{\"linked_popup_event_id_prefix\":\"evt_\"}");
        assertEquals("evt_", PrefUtil.getAppPropertyOrDefault(app, "sspatcher_linked_popup_event_id_prefix", ""));
        assertEquals(String.valueOf(now + 86400000L),
                PrefUtil.getAppPropertyOrDefault(app, "sspatcher_linked_popup_expired_time", "0"));
        assertFalse(nm.getAllNotifications().isEmpty());
    }
}
