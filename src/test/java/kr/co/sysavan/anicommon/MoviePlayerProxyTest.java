/*
 * Drives MoviePlayerProxy inside a launched AppActivity, with Robolectric's media shadows in place
 * of real decoding and ShadowProxy replacing the native callbacks so that each one is logged as a
 * string. The tests load a movie from a file or from a zip package and step the main looper so
 * that preparation, playback and completion happen. They then compare the logged callbacks and
 * inspect the activity's view tree and the shadow players. Every test starts through launch and
 * finishes through end, which ends the player.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.sysavan.babysharkrun.AppActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoviePlayerProxyTest.ShadowProxy.class)
public class MoviePlayerProxyTest {
    /** The game's side: each callback as "name:args". */
    @Implements(MoviePlayerProxy.class)
    public static class ShadowProxy {
        /**
         * Shared by every test in the class; launch clears it, so assertions see only the current
         * test's callbacks.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeNotifyOnPlayingInfo(boolean playing, int position, int duration) {
            calls.add("info:" + playing + "," + position + "," + duration);
        }

        @Implementation
        protected static void nativeNotifyOnPrepareComplete(boolean started, int position, int duration) {
            calls.add("prepared:" + started + "," + position + "," + duration);
        }

        @Implementation
        protected static void nativeNotifyOnMoviePlayerComplete() {
            calls.add("complete");
        }

        @Implementation
        protected static void nativeNotifyOnMoviePlayerError() {
            calls.add("error");
        }

        @Implementation
        protected static void nativeNotifyOnScreenShotReceived(byte[] thumb) {
            // Only the thumbnail's length is kept, which is all the tests check.
            calls.add("thumb:" + thumb.length);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup takes the activity through create, start and resume. The player is started after that,
     * and the looper is idled so any work posted to the main thread has run before the test
     * continues.
     */
    private ActivityController<AppActivity> launch() {
        ShadowProxy.calls.clear();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        MoviePlayerProxy.startMoviePlayer();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for the thumbnail, loaded in the background; returns its size. */
    private static int waitForThumb() throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the roughly 10 s limit; each round idles the main
        // looper first so callbacks posted from the background load get delivered.
        for (int i = 0; i < 1000; i++) {
            idle();
            for (String call : ShadowProxy.calls) {
                if (call.startsWith("thumb:")) {
                    // Six characters skip the "thumb:" prefix, e.g. "thumb:64" gives 64.
                    return Integer.parseInt(call.substring(6));
                }
            }
            Thread.sleep(10);
        }
        // The failure message lists every callback seen, to show what arrived instead.
        throw new AssertionError(ShadowProxy.calls.toString());
    }

    @After
    public void end() {
        MoviePlayerProxy.endMoviePlayer();
        idle();
    }

    /** The activity's frame: the placeholder, then the GL view. */
    private static ViewGroup frame(AppActivity activity) {
        // The content view's first child is the frame; inside it, index 0 is the placeholder and
        // index 1 the GL SurfaceView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int glFormat(AppActivity activity) {
        return shadowOf((SurfaceView) frame(activity).getChildAt(1)).getFakeSurfaceHolder().getRequestedFormat();
    }

    /** A movie file shows behind the translucent GL view: prepared, started, its first frame sent; end removes it. */
    @Test
    public void playsAMovieFile() throws Exception {
        String path = tmp.newFile("intro.mp4").getPath();
        // MediaInfo with a 5000 ms duration and a 100 ms preparation delay, keyed by the file path
        // the proxy opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(5000, 100));
        // A 4×4 frame at time 0 is what the metadata retriever returns, so the thumbnail callback
        // has bytes to send.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        AppActivity activity = launch().get();
        // While the player is started, the placeholder holds exactly one view; after end it must
        // hold none.
        assertEquals(1, ((ViewGroup) frame(activity).getChildAt(0)).getChildCount());
        assertEquals(PixelFormat.TRANSLUCENT, glFormat(activity));

        MoviePlayerProxy.setViewMode(1);
        MoviePlayerProxy.loadMovie(path);
        MoviePlayerProxy.play();
        // 300 ms covers the 100 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Only the first two calls are checked because the thumbnail callback comes from a
        // background load at no fixed point.
        assertEquals(Arrays.asList("info:false,0,5000", "prepared:true,0,5000"), ShadowProxy.calls.subList(0, 2));
        assertTrue(waitForThumb() > 0);

        MoviePlayerProxy.endMoviePlayer();
        idle();
        assertEquals(0, ((ViewGroup) frame(activity).getChildAt(0)).getChildCount());
        // OPAQUE is kept as RGB_565, as SurfaceView keeps it.
        assertEquals(PixelFormat.RGB_565, glFormat(activity));
    }

    /** A movie from a package plays to its end; an entity the package lacks is an error. */
    @Test
    public void completionAndErrorReachTheGame() throws Exception {
        File npk = tmp.newFile("movies.npk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(npk))) {
            zip.putNextEntry(new ZipEntry("movie/intro.mp4"));
            zip.write(new byte[64]);
        }
        // The movie from the package is not opened by a file path, so its media info is registered
        // under this key instead: 1000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"), new MediaInfo(1000, 0));
        launch();

        MoviePlayerProxy.loadMovieNPK(npk.getPath(), "movie/intro.mp4", "");
        MoviePlayerProxy.play();
        // 1500 ms runs past the 1000 ms length, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("info:false,0,1000", "prepared:true,0,1000", "complete"), ShadowProxy.calls);

        MoviePlayerProxy.loadMovieNPK(npk.getPath(), "movie/none.mp4", "");
        idle();
        // Index 3 comes right after the first movie's three callbacks.
        assertEquals("error", ShadowProxy.calls.get(3));
    }

    /** Starting the player again ends the movie that plays. */
    @Test
    public void startAgainReleasesThePlayingMovie() throws Exception {
        String path = tmp.newFile("first.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the shadow creates, so the first one can be checked after the
        // restart.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch();
        MoviePlayerProxy.loadMovie(path);
        MoviePlayerProxy.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(players.get(0).isPlaying());

        MoviePlayerProxy.startMoviePlayer();
        idle();
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** A movie seeked and paused comes back there, paused, after the activity pauses and resumes. */
    @Test
    public void pauseThenResumeKeepsThePosition() throws Exception {
        String path = tmp.newFile("loop.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<AppActivity> controller = launch();
        MoviePlayerProxy.loadMovie(path);
        MoviePlayerProxy.play();
        // A full second of playback first, so the seek lands partway through the 5000 ms movie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MoviePlayerProxy.seek(2500);
        MoviePlayerProxy.pause();
        idle();
        ShadowProxy.calls.clear();

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A second player means resume rebuilt playback rather than reusing the first one.
        assertEquals(2, players.size());
        assertEquals(2500, players.get(1).getCurrentPosition());
        assertFalse(players.get(1).isPlaying());
        // The calls were cleared before the pause, so index 1 is the new player's prepare report;
        // false there means it did not start.
        assertTrue(ShadowProxy.calls.toString(), ShadowProxy.calls.get(1).startsWith("prepared:false,"));
    }
}
