/*
 * Checks that SSGameBoard.showBoardPage opens a dialog whose WebView loads the board page. The
 * page's query carries the game's values and the private key stored through SSApiClient. Pressing
 * back closes the dialog and calls the close hook exactly once. A shadow replaces that hook with a
 * counter.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import kr.co.sysavan.babysharkrun.AppActivity;
import kr.co.sysavan.sspatcher.SSApiClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameBoardTest.ShadowBoard.class)
public class SSGameBoardTest {
    @Implements(SSGameBoard.class)
    public static class ShadowBoard {
        /**
         * Static, so the test resets it before use.
         */
        static int closed;

        @Implementation
        protected static void onSSGameBoardViewClose() {
            closed++;
        }
    }

    /**
     * Depth-first search of the view tree; returns the first view of the type, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Job: the board page loads with the game's values and the player's key; closing it reaches native. */
    @Test
    public void boardPageCarriesValuesAndReportsClose() {
        ShadowBoard.closed = 0;
        Robolectric.buildActivity(AppActivity.class).setup();
        // Clears stored credentials so the URL can only carry the key stored on the next line, and
        // no earlier one.
        SSApiClient.getInstance().clearCredentials();
        SSApiClient.getInstance().putPreference("SSAPI_PRIVATE_KEY", "pk1");

        // The empty option2 is expected to be left out of the URL entirely.
        SSGameBoard.showBoardPage("b7", "u9", "Nick", "News", false, "o1", "", "o3");
        // The dialog appears only after the posted work has run.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("board.studio.example", url.getHost());
        assertEquals("b7", url.getQueryParameter("board_id"));
        assertEquals("u9", url.getQueryParameter("user_id"));
        assertEquals("Nick", url.getQueryParameter("player_name"));
        assertEquals("News", url.getQueryParameter("title"));
        assertEquals("o1", url.getQueryParameter("option1"));
        assertNull(url.getQueryParameter("option2"));
        assertEquals("o3", url.getQueryParameter("option3"));
        assertEquals("pk1", url.getQueryParameter("private_key"));

        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, ShadowBoard.closed);
        // Clears the stored key so it does not carry into other tests.
        SSApiClient.getInstance().clearCredentials();
    }
}
