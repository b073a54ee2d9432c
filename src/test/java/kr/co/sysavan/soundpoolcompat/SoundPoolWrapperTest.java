/*
 * Exercises SoundPoolWrapper in both of its modes. With the platform SoundPool, the test fires
 * load completion through Robolectric's shadow. In compat mode, the test registers MediaPlayer
 * info for the file path, and the load reports reach the listener by the time load returns. Each
 * load result is logged as sampleId:status.
 */
package kr.co.sysavan.soundpoolcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolWrapperTest {
    private static final String JUMP = "/sdcard/jump.ogg";

    /**
     * One entry per load report, as "sampleId:status"; JUnit makes a new list for each test.
     */
    private final List<String> loads = new ArrayList<>();

    private SoundPoolWrapper wrapper(boolean compat) {
        SoundPoolWrapper wrapper = new SoundPoolWrapper(4, AudioManager.STREAM_MUSIC, compat, false);
        wrapper.setOnLoadCompleteListener((pool, sampleId, status) -> loads.add(sampleId + ":" + status));
        return wrapper;
    }

    /** Through the platform SoundPool a sound loads, the listener hears it, and it plays. */
    @Test
    public void playsASoundThroughSoundPool() {
        SoundPoolWrapper wrapper = wrapper(false);
        int sample = wrapper.load(JUMP, 1);
        // The wrapped pool is private, so reflection reaches it to drive the shadow.
        SoundPool pool = ReflectionHelpers.getField(wrapper, "soundPool");
        // Marking the path as loaded fires the listener with status 0.
        shadowOf(pool).notifyPathLoaded(JUMP, true);
        assertEquals(List.of(sample + ":0"), loads);

        wrapper.play(sample, 1f, 1f, 1, 0, 1f);
        assertTrue(shadowOf(pool).wasPathPlayed(JUMP));
    }

    /** In compat mode a load tells the listener (a missing file fails), and unload frees the sample. */
    @Test
    public void compatLoadTellsTheListenerAndUnloadFreesTheSample() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JUMP), new MediaInfo(300, 0));
        SoundPoolWrapper wrapper = wrapper(true);
        int sample = wrapper.load(JUMP, 1);
        int missing = wrapper.load("/sdcard/none.ogg", 1);
        // Both reports have arrived by the time load returns: 0 for the known file, 1 for the
        // missing one.
        assertEquals(List.of(sample + ":0", missing + ":1"), loads);

        int stream = wrapper.play(sample, 1f, 1f, 1, 0, 1f);
        assertTrue(stream > 0);
        // play returns 0 for a sample that failed to load, and also for one that was unloaded.
        assertEquals(0, wrapper.play(missing, 1f, 1f, 1, 0, 1f));

        assertTrue(wrapper.unload(sample));
        assertEquals(0, wrapper.play(sample, 1f, 1f, 1, 0, 1f));
        // A second unload of the same sample returns false.
        assertFalse(wrapper.unload(sample));
    }
}
