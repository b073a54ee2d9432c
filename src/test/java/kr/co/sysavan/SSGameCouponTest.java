package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sspatcher.SSApiClient;
import kr.co.sysavan.sspatcher.WebLogger;

/**
 * The config installs ShadowCoupon, so every test in this class records callbacks instead of
 * reaching native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameCouponTest.ShadowCoupon.class)
public class SSGameCouponTest {
    @Implements(SSGameCoupon.class)
    public static class ShadowCoupon {
        /**
         * Static because shadow methods are static; launch empties it so one test's results never
         * show up in another.
         */
        static final List<String> results = new ArrayList<>();

        @Implementation
        protected static void onSSGameCouponRegister(boolean result, String couponCode) {
            // Each call is stored as "result/code", so a whole run compares against one string
            // such as "[true/ABC123]".
            results.add(result + "/" + couponCode);
        }
    }

    private Activity activity;

    @Before
    public void launch() {
        ShadowCoupon.results.clear();
        // Builds and resumes the game activity before any coupon call, so each test starts from a
        // fresh activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Runs after setup, so a test has no private key unless it puts one itself.
        SSApiClient.getInstance().clearCredentials();
    }

    /** Opens what the call asked for, returns the page's URL and lets the page end with result. */
    private static Uri pageEndingWith(String result) {
        // Drains the main looper so posted work that shows the dialog has run before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find is the SSGameBoardTest helper that searches the dialog's view tree for the coupon
        // web view.
        WebView web = SSGameBoardTest.find(dialog.getWindow().getDecorView(), SSCouponWebView.class);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result));
        // Idles again so the dismiss posted by the handler has run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return url;
    }

    /** Job: the page carries app id, key, conditions and time zone; its success gives (true, code). */
    @Test
    public void successReachesNativeWithCode() throws Exception {
        // With a private key stored, the URL carries private_key and no ubid, as the asserts below
        // show.
        SSApiClient.getInstance().putPreference("SSAPI_PRIVATE_KEY", "pk2");
        // The trailing strings pair up as key/value conditions: ("level","3") and ("stage","7")
        // become the JSON checked at condition.
        SSGameCoupon.showRegisterPageWithTimeZone("app", "+09:00", "level", "3", "stage", "7");
        Uri url = pageEndingWith("sscoupon://result?success=true&code=ABC123&type=item");

        assertEquals("coupon.studio.example", url.getHost());
        assertEquals("examplevendor", url.getQueryParameter("app_id"));
        assertEquals("pk2", url.getQueryParameter("private_key"));
        assertNull(url.getQueryParameter("ubid"));
        assertEquals("{\"level\":\"3\",\"stage\":\"7\"}", url.getQueryParameter("condition"));
        assertEquals("+09:00", url.getQueryParameter("tz_offset"));
        // The callback receives only success and code; the type parameter of the result URL does
        // not appear in it.
        assertEquals("[true/ABC123]", ShadowCoupon.results.toString());
        // Clears the key again so it does not remain stored for a later test.
        SSApiClient.getInstance().clearCredentials();
    }

    /** Rules: no key sends the device id; an odd trailing key is dropped; failure gives (false, ""). */
    @Test
    public void noKeyOddKeyAndFailure() {
        // Three trailing strings: "level","3" form a pair, and the lone "stage" has no value, so
        // it is left out of condition.
        SSGameCoupon.showRegisterPage("app", "level", "3", "stage");
        Uri url = pageEndingWith("sscoupon://result?success=false&code=E1&message=used");

        assertNull(url.getQueryParameter("private_key"));
        // With no key stored, the device id from WebLogger.getUbid is sent as ubid instead.
        assertEquals(WebLogger.getUbid(activity), url.getQueryParameter("ubid"));
        assertEquals("{\"level\":\"3\"}", url.getQueryParameter("condition"));
        assertNull(url.getQueryParameter("tz_offset"));
        // On failure the page's code "E1" is not passed on; the game gets false and an empty
        // string.
        assertEquals("[false/]", ShadowCoupon.results.toString());
    }
}
