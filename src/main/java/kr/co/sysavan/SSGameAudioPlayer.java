/*
 * Plays one audio file at a time through a single static MediaPlayer fed from a file descriptor.
 * playAudio creates the player, and the other methods act on it only while it is non-null.
 * Otherwise the getters return 0 and the rest do nothing. release closes the stream and clears the
 * player, so later calls become no-ops.
 */
package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class SSGameAudioPlayer {
	static int mLatestPos = 0;
	static MediaPlayer mMediaPlayer = null;
	static FileInputStream mFI = null;
	
	public static double getCurrentPlayTime() {
		if (mMediaPlayer != null) {
			// MediaPlayer reports milliseconds, which are converted to seconds; for example, 2500
			// ms gives 2.5.
			return mMediaPlayer.getCurrentPosition() / 1000.0f;
		} else {
			return 0.0d;
		}
	}
	
	public static double getTotalPlayTime() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getDuration() / 1000.0f;
		} else {
			return 0.0d;
		}
	}
	
	public static void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}
	
	public static void playAudio(String fileName, boolean isLoop) {
		mMediaPlayer = new MediaPlayer();
		try {
			mFI = new FileInputStream(fileName);
			// The player reads through the stream's file descriptor, so mFI is kept in a field and
			// closed only in release.
			mMediaPlayer.setDataSource(mFI.getFD());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(isLoop);
			mMediaPlayer.prepare();
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			try {
				if (mFI != null) {
					mFI.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mMediaPlayer = null;
	}
	
	public static void resume() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}
	
	public static void setVolume(double volume) {
		if (mMediaPlayer != null) {
			// The same value goes to the left and right channels; MediaPlayer expects values from
			// 0.0 to 1.0.
			mMediaPlayer.setVolume((float)volume, (float)volume);
		}
	}
}
