/*
 * Launches AppActivity and drives the SSGameMsgBox bridge. The test builds a two-button box,
 * presses one button on the dialog that appears, and checks that exactly one result reaches the
 * replaced native callback, carrying the sequence id passed in.
 */
package kr.co.sysavan.babysharkrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.SSGameMsgBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppActivityTest.ShadowMsgBox.class)
public class AppActivityTest {
    @Implements(SSGameMsgBox.class)
    public static class ShadowMsgBox {
        /**
         * Each result is stored as {idx, seqid}; the list is cleared at the start of the test.
         */
        static final List<int[]> results = new ArrayList<>();

        @Implementation
        protected static void onSSGameMsgBoxResult(int idx, int seqid) {
            results.add(new int[]{idx, seqid});
        }
    }

    /** The start: AppActivity wires the message box bridge, whose answer comes back on the GL queue. */
    @Test
    public void launchedActivityHostsTheBridges() {
        ShadowMsgBox.results.clear();
        Robolectric.buildActivity(AppActivity.class).setup();

        SSGameMsgBox.reset();
        SSGameMsgBox.addBtn("Yes");
        SSGameMsgBox.addBtn("No");
        SSGameMsgBox.showMsgBox("Title", "Message", 7, 2);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the posted result before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowMsgBox.results.size());
        // Element 1 is the sequence id; 7 is the value given to showMsgBox.
        assertEquals(7, ShadowMsgBox.results.get(0)[1]);
    }
}
