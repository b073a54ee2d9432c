/*
 * Robolectric tests for SSGameMsgBox. Button captions are added, a message box or an input box is
 * shown, and the test then clicks a button on the resulting AlertDialog or cancels it.
 * ShadowMsgBox replaces the native callbacks and records "index/seqid" or "index/seqid/input".
 * show resets the caption list, adds "B0", "B1" and so on, shows the box and drains the main
 * looper before fetching the latest dialog.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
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

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.ssgamelib.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameMsgBoxTest.ShadowMsgBox.class)
public class SSGameMsgBoxTest {
    @Implements(SSGameMsgBox.class)
    public static class ShadowMsgBox {
        /**
         * Static like the shadow methods; launch empties it before each test.
         */
        static final List<String> results = new ArrayList<>();

        @Implementation
        protected static void onSSGameMsgBoxResult(int idx, int seqid) {
            results.add(idx + "/" + seqid);
        }

        @Implementation
        protected static void onSSGameMsgInputBoxResult(int idx, int seqid, String input) {
            results.add(idx + "/" + seqid + "/" + input);
        }
    }

    /**
     * Maps each caption index to its dialog button: row n-1 lists the buttons of an n-button box
     * in caption order. With three captions, index 1 is NEUTRAL and index 2 is NEGATIVE.
     */
    private static final int[][] BUTTONS = {
            {DialogInterface.BUTTON_POSITIVE},
            {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE},
            {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}};

    @Before
    public void launch() {
        ShadowMsgBox.results.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static AlertDialog show(boolean input, String msg, int seqid, int buttons) {
        // Resets first, so captions from the previous show are not added on top of the new ones.
        SSGameMsgBox.reset();
        for (int i = 0; i < buttons; i++) SSGameMsgBox.addBtn("B" + i);
        if (input) SSGameMsgBox.showMsgInputBox("Box", msg, seqid, buttons);
        else SSGameMsgBox.showMsgBox("Box", msg, seqid, buttons);
        // Idles so the posted show has run before the latest dialog is fetched.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last() {
        return ShadowMsgBox.results.get(ShadowMsgBox.results.size() - 1);
    }

    /** Job: an input box returns the pressed button and the typed text; a cancel returns 99 and "". */
    @Test
    public void inputBoxReturnsButtonAndText() {
        AlertDialog dialog = show(true, "Name?", 5, 2);
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Ann");
        // With two buttons, NEGATIVE is caption 1, so the expected result is "1/5/Ann".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1/5/Ann", last());

        // A cancel reports 99 and an empty input.
        show(true, "Name?", 6, 2).cancel();
        idle();
        assertEquals("99/6/", last());
    }

    /** Rule: with one, two and three buttons each button gives its caption's index; cancel gives 99. */
    @Test
    public void buttonIndexFollowsCaptionOrder() {
        for (int n = 1; n <= 3; n++) {
            for (int i = 0; i < n; i++) {
                // Seqid 10*n+i keeps every result distinct; for example, n=3 and i=2 give seqid 32
                // and the expected "2/32".
                show(false, "Pick", 10 * n + i, n).getButton(BUTTONS[n - 1][i]).performClick();
                idle();
                assertEquals(i + "/" + (10 * n + i), last());
            }
        }
        show(false, "Pick", 40, 2).cancel();
        idle();
        assertEquals("99/40", last());
        // 1+2+3 clicks plus one cancel make 7 callbacks, so no click produced an extra one.
        assertEquals(7, ShadowMsgBox.results.size());
    }

    /** Rule: the same box asked again (case aside) is ignored until it is answered. */
    @Test
    public void repeatIgnoredUntilAnswered() {
        AlertDialog first = show(false, "Again", 1, 1);
        // "AGAIN" differs only in case, so no new dialog is made and the first one is returned.
        assertSame(first, show(false, "AGAIN", 2, 1));
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only one callback arrives, with seqid 1; the ignored request with seqid 2 never reports.
        assertEquals(1, ShadowMsgBox.results.size());
        assertEquals("0/1", last());

        // Once the first box is answered, the same message shows again.
        AlertDialog second = show(false, "Again", 3, 1);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0/3", last());
    }
}
