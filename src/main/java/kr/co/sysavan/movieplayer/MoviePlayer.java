package kr.co.sysavan.movieplayer;

import android.media.MediaPlayer;

/**
 * The one MediaPlayer of a source. Position and duration are read only once it is prepared, since
 * MediaPlayer has none before.
 */
public class MoviePlayer {
    /**
     * Whether the movie plays, and its position and duration in milliseconds.
     */
    public static class PlaybackState {
        public final boolean playing;
        public final int position;
        public final int duration;

        PlaybackState(boolean playing, int position, int duration) {
            this.playing = playing;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * Each instance owns one MediaPlayer for its whole life. After release the instance is not
     * used again.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    boolean prepared = false;

    PlaybackState getPlaybackState() {
        // An unprepared player reports that it is not playing, at 0 of 0 ms.
        if (!prepared) {
            return new PlaybackState(false, 0, 0);
        }
        return new PlaybackState(mediaPlayer.isPlaying(), mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
    }

    /**
     * Volume is muted before stop so no audio tail is heard while the player is being torn down.
     */
    void release() {
        // stop is only called on a player that prepared. An unprepared one is only released.
        if (prepared) {
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.stop();
        }
        mediaPlayer.release();
    }
}
