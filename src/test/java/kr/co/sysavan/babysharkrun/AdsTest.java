/*
 * Checks that game messages routed through HostClientProxy show AppActivity's interstitial,
 * rewarded and banner ads. It also checks that ad closes, rewards and outgoing messages reach the
 * native side. ShadowHostClientProxy records each native call as a string, and fromClient calls
 * the private message entry point by reflection and then idles the main looper, which is when the
 * native-side calls show up.
 */
package kr.co.sysavan.babysharkrun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.babysharkrun_android_googlemarket.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.ShadowHostClientProxy.class)
public class AdsTest {
    @Implements(HostClientProxy.class)
    public static class ShadowHostClientProxy {
        /**
         * Cleared at the start of the test; holds one string per native call, in arrival order.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeCloseInterstitialAd() {
            calls.add("closeInterstitial");
        }

        @Implementation
        protected static void nativeCloseRewardedAd() {
            calls.add("closeRewarded");
        }

        @Implementation
        protected static void nativeEndRewardedAd(String rewardName, int rewardAmount) {
            calls.add("reward " + rewardName + " " + rewardAmount);
        }

        @Implementation
        protected static void nativeSendMessageToClient(String key, String value) {
            calls.add("send " + key + "=" + value);
        }
    }

    /** The native side calls the private static onMessageFromClient, as it does through JNI. */
    private static void fromClient(String key, String value) throws Exception {
        // The entry point is private, so reflection reaches it with the same two string arguments.
        Method m = HostClientProxy.class.getDeclaredMethod("onMessageFromClient", String.class, String.class);
        m.setAccessible(true);
        m.invoke(null, key, value);
        // Posted work, including the native calls, runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's messages show each ad; closes and the reward reach the native side on the GL queue. */
    @Test
    public void gameMessagesShowAdsAndTheirEndsReachNative() throws Exception {
        ShadowHostClientProxy.calls.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        List<String> calls = ShadowHostClientProxy.calls;

        fromClient(AppActivity.MSG_SHOW_INTERSTITIAL, "true");
        assertEquals(List.of("closeInterstitial"), calls);

        calls.clear();
        fromClient(AppActivity.MSG_SHOW_REWARDED, "false");
        // The reward, named "reward" with amount 1, must arrive before the close.
        assertEquals(List.of("reward reward 1", "closeRewarded"), calls);

        AdView banner = findBanner(activity.getWindow().getDecorView());
        // Until the game asks for it, the banner is hidden and carries the unit id from resources.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(activity.getString(R.string.ad_banner_unit_id), banner.getAdUnitId());
        fromClient(AppActivity.MSG_SHOW_BANNER, "true");
        assertEquals(View.VISIBLE, banner.getVisibility());

        calls.clear();
        // Messages sent to the client are also delivered only after the looper idles.
        HostClientProxy.sendMessageToClient("adState", "done");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("send adState=done"), calls);
    }

    /**
     * Searches the view tree depth-first and returns the first AdView found, or null when there is
     * none.
     */
    private static AdView findBanner(View v) {
        if (v instanceof AdView) {
            return (AdView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdView found = findBanner(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
