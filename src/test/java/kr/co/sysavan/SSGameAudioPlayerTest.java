/*
 * Runs SSGameAudioPlayer through one life cycle on a shadow MediaPlayer held in its static
 * mMediaPlayer. The steps are: play with looping, read total and current times in seconds, pause
 * and resume, set the volume on both channels, release, and play again without looping. Time moves
 * only when the main looper's clock is advanced.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import kr.co.sysavan.babysharkrun.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class SSGameAudioPlayerTest {
    @Test
    public void playPauseResumeVolumeRelease() throws Exception {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        File file = new File(act.getFilesDir(), "bgm.ogg");
        // An empty file is enough, because the shadow takes its media length from the info
        // provider and not from the file.
        new FileOutputStream(file).close();
        // Every source reports 8000 ms, which getTotalPlayTime returns as 8.0 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));

        SSGameAudioPlayer.playAudio(file.getPath(), true);
        ShadowMediaPlayer player = shadowOf(SSGameAudioPlayer.mMediaPlayer);
        assertEquals(State.STARTED, player.getState());
        assertTrue(SSGameAudioPlayer.mMediaPlayer.isLooping());
        assertEquals(8.0, SSGameAudioPlayer.getTotalPlayTime(), 0);
        // Advancing the clock 2500 ms while started moves the position to 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2.5, SSGameAudioPlayer.getCurrentPlayTime(), 0);

        SSGameAudioPlayer.pause();
        assertEquals(State.PAUSED, player.getState());
        // While paused, a further 1000 ms leaves the position at 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2.5, SSGameAudioPlayer.getCurrentPlayTime(), 0);
        SSGameAudioPlayer.resume();
        assertEquals(State.STARTED, player.getState());
        // The same level is applied to both channels.
        SSGameAudioPlayer.setVolume(0.25);
        assertEquals(0.25f, player.getLeftVolume(), 0);
        assertEquals(0.25f, player.getRightVolume(), 0);

        SSGameAudioPlayer.release();
        assertEquals(State.END, player.getState());
        assertNull(SSGameAudioPlayer.mMediaPlayer);
        // After release the static player is null and the total time reads 0.0.
        assertEquals(0.0, SSGameAudioPlayer.getTotalPlayTime(), 0);

        // Playing after release creates a new player.
        SSGameAudioPlayer.playAudio(file.getPath(), false);
        assertFalse(SSGameAudioPlayer.mMediaPlayer.isLooping());
        assertEquals(State.STARTED, shadowOf(SSGameAudioPlayer.mMediaPlayer).getState());
        SSGameAudioPlayer.release();
    }
}
