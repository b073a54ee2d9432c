/*
 * A single Robolectric test that drives SSGamePush's static calls after AppActivity is set up. It
 * checks that each setting is written to PushManager's SharedPreferences file
 * "kr.co.sysavan.sspush", and that the disabled flag and badge broadcast change as expected. The
 * activity is torn down in a finally block so it does not outlive the test when an assertion
 * fails.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspush.PushManager;

@RunWith(RobolectricTestRunner.class)
public class SSGamePushTest {

    /** The game's push settings, through the bridge AppActivity wires, are kept by PushManager. */
    @Test
    public void gameSettingsAreKeptByPushManager() {
        // The activity is set up before any SSGamePush call, because the bridge only works once
        // AppActivity has started.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("kr.co.sysavan.sspush", 0);
        try {
            // The four-argument overload stores id, secret, mode and sender id, but leaves
            // "push_limit" unset.
            SSGamePush.initPushOld("id1", "secret1", 1, "sender1");
            assertEquals("id1", prefs.getString("app_id", null));
            assertEquals("secret1", prefs.getString("app_secret", null));
            assertEquals(1, prefs.getInt("push_mode", 0));
            assertEquals("sender1", prefs.getString("__default__sender__id__", null));
            assertFalse(prefs.contains("push_limit"));

            // The five-argument overload overwrites the earlier values, stores the limit (5) and
            // leaves "auto_register" true.
            SSGamePush.initPushOld("id2", "secret2", 2, "sender2", 5);
            assertEquals("id2", prefs.getString("app_id", null));
            assertEquals(2, prefs.getInt("push_mode", 0));
            assertEquals("sender2", prefs.getString("__default__sender__id__", null));
            assertEquals(5, prefs.getInt("push_limit", 0));
            assertTrue(prefs.getBoolean("auto_register", false));

            // unregisterPush and registerPush flip PushManager.isDisabled on and off for this
            // application.
            SSGamePush.unregisterPush();
            assertTrue(PushManager.isDisabled(app));
            SSGamePush.registerPush();
            assertFalse(PushManager.isDisabled(app));

            SSGamePush.setPushConnectWithPlayer("player", "p-42");
            assertEquals("player", prefs.getString("connect_player_type", null));
            assertEquals("p-42", prefs.getString("connect_player_value", null));

            // The badge count is both saved under "badge_count" and broadcast to the launcher.
            SSGamePush.setBadgeCnt(4);
            assertEquals(4, prefs.getInt("badge_count", 0));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast is taken because earlier calls may have sent other intents first.
            Intent badge = sent.get(sent.size() - 1);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
            assertEquals(4, badge.getIntExtra("badge_count", 0));
            assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        } finally {
            // Drives the activity through pause, stop and destroy so no live activity is left for
            // the next test.
            controller.pause().stop().destroy();
        }
    }
}
