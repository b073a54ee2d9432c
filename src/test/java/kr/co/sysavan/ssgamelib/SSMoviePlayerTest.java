/*
 * Tests SSMoviePlayer on a bare SurfaceView, with Robolectric's MediaPlayer shadow playing a 1000
 * ms movie. The surface exists only once createSurface calls the holder's callbacks by hand, and
 * the main looper is advanced explicitly. This lets each test control when the surface appears and
 * how far playback gets.
 */
package kr.co.sysavan.ssgamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSMoviePlayerTest {
    private static final String MOVIE = "/sdcard/intro.mp4";

    private final SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
    /**
     * Both are fields, so JUnit makes a fresh view and player for each test.
     */
    private final SSMoviePlayer player = new SSMoviePlayer(RuntimeEnvironment.getApplication(), view);

    private void createSurface() {
        // The fake holder never creates a surface by itself; calling each registered callback is
        // how the player learns that one exists.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** On a surface, a video prepares, starts on its size report, tells its first frame and its end. */
    @Test
    public void playsAVideoOnTheSurface() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new MediaInfo(1000, 0));
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnRenderStartAtFirst(() -> events.add("render"));
        player.setOnCompletionListener(mp -> events.add("complete"));
        createSurface();

        assertTrue(player.play(MOVIE));
        // Zero advances no time but runs the tasks already due, such as preparation.
        idleFor(0);
        MediaPlayer mp = player.getMediaPlayer();
        // The platform reports the video size, which starts playback.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mp, 320, 240);
        // Playback must be running after the size report, not after prepare alone.
        assertTrue(mp.isPlaying());
        // 1500 ms goes past the 1000 ms length, so completion fires after the first-frame report.
        idleFor(1500);
        assertEquals(List.of("prepared", "render", "complete"), events);
    }

    /** A play request made before the surface exists waits for it, then plays. */
    @Test
    public void playWaitsForTheSurface() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new MediaInfo(1000, 0));
        // false because there is no surface yet.
        assertFalse(player.play(MOVIE));
        idleFor(500);
        // Even after 500 ms, no MediaPlayer exists while the surface is missing.
        assertNull(player.getMediaPlayer());

        createSurface();
        idleFor(50);
        // Once the surface appears, the waiting request must open the same path and prepare it.
        assertEquals(DataSource.toDataSource(MOVIE), shadowOf(player.getMediaPlayer()).getDataSource());
        assertTrue(shadowOf(player.getMediaPlayer()).isPrepared());
    }
}
