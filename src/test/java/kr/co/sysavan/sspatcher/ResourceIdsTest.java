/*
 * Checks that the constant ids in ResourceIds point at the resources they are named after, by
 * comparing each one with what the app's resources resolve by name.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void hardCodedIdsNameTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Looks the string up by name and compares its text with the text reached through the
        // constant.
        assertEquals(context.getString(context.getResources().getIdentifier("sspatcher_dlg_retry", "string", context.getPackageName())),
                context.getString(ResourceIds.StringIds.sspatcher_dlg_retry));
        assertEquals("sspatcher_network_timeout",
                context.getResources().getResourceEntryName(ResourceIds.StringIds.sspatcher_network_timeout));
        assertEquals("sspatcher_ssudid_use_external_force",
                context.getResources().getResourceEntryName(ResourceIds.BooleanIds.sspatcher_ssudid_use_external_force));
        // This boolean resource must be false.
        assertFalse(context.getResources().getBoolean(ResourceIds.BooleanIds.sspatcher_ssudid_use_external_under_android_m));
    }
}
