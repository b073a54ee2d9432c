/*
 * Checks ShareHelper against a launched AppActivity. Sharing an image file to a target app must
 * start an activity and report a result to native code; asking whether a target takes images
 * consults the package manager; and with no activity nothing happens. ShadowShareHelper replaces
 * the native result callback with a list, and each test gets a fresh three-byte PNG file in the
 * app's files directory.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.babysharkrun.AppActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareHelperTest.ShadowShareHelper.class)
public class ShareHelperTest {
    @Implements(ShareHelper.class)
    public static class ShadowShareHelper {
        /**
         * Result codes passed to native, in call order; launch clears it before each test.
         */
        static final List<Integer> results = new ArrayList<>();

        @Implementation
        protected static void nativeOnShareImageResult(int result) {
            results.add(result);
        }
    }

    private Activity activity;
    private String path;

    @Before
    public void launch() throws Exception {
        ShadowShareHelper.results.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The file sits under getFilesDir; the content URI checked later must read back its three
        // bytes.
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        path = image.getPath();
    }

    /** Others get an ACTION_SEND with the readable content URI; Facebook goes through its dialog. */
    @Test
    public void shareImageHandsTheImageToTheTargetApp() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShareHelper.shareImage(ShareHelper.SHARE_TARGET_TWITTER, path, "Look!");
        // Idles the main looper so the started activity and the result are recorded before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("image/png", sent.getType());
        assertEquals("Look!", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading through the resolver shows the URI maps back to the same three-byte file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
        // A single result of 0 is reported for the send.
        assertEquals(List.of(0), ShadowShareHelper.results);

        ShareHelper.shareImage(ShareHelper.SHARE_TARGET_FACEBOOK, path, "Look!");
        shadowOf(Looper.getMainLooper()).idle();
        Intent fb = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", fb.getPackage());
        // Facebook gets a plain file URI, not the content URI given to the other targets.
        assertEquals(Uri.fromFile(new File(path)), fb.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of(0, 0), ShadowShareHelper.results);
    }

    /** A target takes images when its app has an activity for ACTION_SEND of images; else false. */
    @Test
    public void checkShareTargetTellsWhetherTheAppTakesImages() throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName sender = new ComponentName("com.twitter.android", "com.twitter.android.Compose");
        pm.addActivityIfNotPresent(sender);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(sender, filter);

        assertTrue(ShareHelper.checkShareTarget(ShareHelper.SHARE_TARGET_TWITTER));
        // No activity is registered for Instagram, so the check gives false.
        assertFalse(ShareHelper.checkShareTarget(ShareHelper.SHARE_TARGET_INSTAGRAM));
    }

    /** With the activity gone nothing is started and native hears nothing. */
    @Test
    public void withoutActivityNothingIsSharedOrReported() {
        // Clears the activity that ShareHelper holds, as when the activity is gone.
        ShareHelper.setActivity(null);
        ShareHelper.shareImage(ShareHelper.SHARE_TARGET_TWITTER, path, "Look!");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowShareHelper.results.isEmpty());
        // Without an activity the check also answers false, even for Twitter.
        assertFalse(ShareHelper.checkShareTarget(ShareHelper.SHARE_TARGET_TWITTER));
    }
}
