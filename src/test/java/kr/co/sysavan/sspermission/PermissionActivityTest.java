/*
 * Robolectric tests that run the sample permission activities from launch to their result and
 * check which permission each one asks, how it handles the system's replies, and the Result each
 * run finishes with. The Sample and SampleWithDialog subclasses log every Result passed to
 * finishWithResult, and tests compare that whole list. answer() plays the system's side: it takes
 * the activity's newest request, sets the app's grant state, hands the reply back through the
 * request's start-for-result and idles the main looper. The seen field makes each answer() call
 * require a new request, and finishOnFail on the shared PermissionManager is reset after each
 * test.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The two permissions the tests expect the samples to ask: WRITE on a first run, where its
     * denial fails the job, and READ only on a later run.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** The samples, keeping each result they end with. */
    public static class Sample extends SamplePermissionActivity {
        /**
         * Every Result this instance finished with, in order; tests compare the whole list, so an
         * extra or missing result also fails them.
         */
        final List<Result> results = new ArrayList<>();

        @Override
        public void finishWithResult(Result result) {
            super.finishWithResult(result);
            results.add(result);
        }
    }

    public static class SampleWithDialog extends SamplePermissionActivityWithDialog {
        final List<Result> results = new ArrayList<>();

        @Override
        public void finishWithResult(Result result) {
            super.finishWithResult(result);
            results.add(result);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The request answered last; answer() demands a different object each time, which proves the
     * activity asked again rather than leaving the old request in place.
     */
    private ShadowActivity.PermissionsRequest seen;

    @After
    public void resetManager() {
        // finishOnFail lives on the shared PermissionManager instance, so a value set by one test
        // would otherwise carry into the tests run after it.
        PermissionManager.getInstance().finishOnFail = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's newest permission request as the system does; returns what it asked. */
    private String answer(PermissionActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame("no new request", seen, request);
        seen = request;
        if (grant) {
            // The shadow's grant state is changed as well, so any check the activity makes after
            // the reply sees the same outcome.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // The reply goes back the way the system sends it: the request started an activity for
        // result, and that start is answered with RESULT_OK and the name and grant arrays in
        // Android's permission-result extras. Only one grant value is given, which fits a request
        // for a single permission.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        idle();
        return request.requestedPermissions[0];
    }

    /** The job: each missing permission is asked in turn (optional ones from the second run on). */
    @Test
    public void sampleAsksEachMissingPermissionAndEndsWithSuccessAll() {
        // First run: only the required WRITE is asked, and granting it ends the job at once with
        // SUCCESS_REQUIRED although READ is still missing.
        Sample first = Robolectric.buildActivity(Sample.class).setup().get();
        assertEquals(WRITE, answer(first, true));
        // The newest request is still the answered one, so nothing more was asked after the grant.
        assertSame(seen, shadowOf(first).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_REQUIRED), first.results);

        // A second launch, with WRITE already granted by the first, asks READ; granting it gives
        // SUCCESS_ALL.
        Sample second = Robolectric.buildActivity(Sample.class).setup().get();
        assertEquals(READ, answer(second, true));
        assertSame(seen, shadowOf(second).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_ALL), second.results);
        assertFalse(PermissionManager.getInstance().isShowDialog());
    }

    @Test
    public void deniedRequiredPermissionIsAskedThreeRoundsThenFails() {
        // With a rationale allowed, each denial counts as an ordinary refusal and the required
        // permission is asked again; without it, as in the next test, one denial is read as
        // permanent.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Sample activity = Robolectric.buildActivity(Sample.class).setup().get();
        // Rounds 1 and 2 must leave no result; only the third denial ends the job, with a single
        // FAIL.
        for (int round = 0; round < 3; round++) {
            assertTrue(activity.results.isEmpty());
            assertEquals(WRITE, answer(activity, false));
        }
        assertSame(seen, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionActivity.Result.FAIL), activity.results);
        // finishOnFail is false here because of the reset after each test, so the failing activity
        // stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionDeniedForGoodShowsSettingsDialogWhoseGiveUpFinishes() {
        PermissionManager.getInstance().finishOnFail = true;
        Sample activity = Robolectric.buildActivity(Sample.class).setup().get();
        // No rationale is allowed for WRITE, so this single denial is taken as "don't ask again"
        // and a settings dialog appears instead of another request.
        answer(activity, false);
        assertSame(seen, shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must open this app's details page in system settings, addressed by a
        // package: URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The negative button gives up: the recorded result is FAIL_FINISH and, with finishOnFail
        // on, the activity is finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(PermissionActivity.Result.FAIL_FINISH), activity.results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedRequiredWithOptionalMissingEndsWithSuccessRequired() {
        // Granted before launch, WRITE needs no request; READ stays missing, but a first run does
        // not ask it, so the job ends with SUCCESS_REQUIRED and no request at all.
        shadowOf(app).grantPermissions(WRITE);
        Sample activity = Robolectric.buildActivity(Sample.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_REQUIRED), activity.results);
    }

    @Test
    public void manifestWithoutPermissionsEndsWithSuccessAll() {
        // Clearing the package's declared permissions leaves nothing to ask, which the test
        // expects to end as SUCCESS_ALL without any request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
        Sample activity = Robolectric.buildActivity(Sample.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_ALL), activity.results);
    }

    /** The answer to a request reaches the activity recreated while the system prompt was open. */
    @Test
    @Config(qualifiers = "ko")
    public void answerAfterRecreationGoesOn() {
        // The Korean qualifier makes the sample show its dialog, and confirming it sends the WRITE
        // request from this first instance.
        ActivityController<SampleWithDialog> controller = Robolectric.buildActivity(SampleWithDialog.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(WRITE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Recreation replaces the activity while the request is still open.
        SampleWithDialog activity = controller.recreate().get();
        shadowOf(app).grantPermissions(WRITE);
        // answer() cannot serve here, because the request and its pending start-for-result belong
        // to the old instance, so the reply is delivered straight to the new instance's callback.
        activity.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_REQUIRED), activity.results);
    }

    /**
     * Gives the resource id that the drawable of the ImageView at index was loaded from, read
     * through Robolectric's drawable shadow; a row that is not an ImageView fails the cast.
     */
    private static int imageRes(ViewGroup rows, int index) {
        return shadowOf(((ImageView) rows.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanDialogListsItemsAndItsConfirmStartsTheRequests() {
        SampleWithDialog activity = Robolectric.buildActivity(SampleWithDialog.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In Korean the dialog comes first, and no permission is asked until it is confirmed.
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.recyclerview)).getChildAt(0);
        // Five rows in this order: required heading, write-storage item, optional heading,
        // read-storage item, then the notice view.
        assertEquals(5, rows.getChildCount());
        assertEquals(R.drawable.sspermission_required_title, imageRes(rows, 0));
        assertEquals(R.drawable.sspermission_item_write_storage, imageRes(rows, 1));
        assertEquals(R.drawable.sspermission_optional_title, imageRes(rows, 2));
        assertEquals(R.drawable.sspermission_item_read_storage, imageRes(rows, 3));
        assertEquals(R.id.ivNotice, rows.getChildAt(4).getId());

        dialog.findViewById(R.id.confirm).performClick();
        idle();
        // Confirming starts the requests with WRITE; once it is granted the dialog is gone and the
        // job ends with SUCCESS_REQUIRED.
        assertEquals(WRITE, answer(activity, true));
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(PermissionActivity.Result.SUCCESS_REQUIRED), activity.results);
    }

    @Test
    public void otherLanguagesStartTheRequestsWithoutDialog() {
        // Without the ko qualifier no dialog is created at all, and WRITE is requested on launch.
        SampleWithDialog activity = Robolectric.buildActivity(SampleWithDialog.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @Config(qualifiers = "ko")
    public void sampleDialogShowsAloneAndConfirmDismissesIt() {
        // SampleDialog shows the dialog on its own, and a confirm click dismisses it at once, with
        // no looper idling needed.
        Robolectric.buildActivity(SampleDialog.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
