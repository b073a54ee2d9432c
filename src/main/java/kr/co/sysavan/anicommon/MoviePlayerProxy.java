/*
 * Lets native code drive a video player shown inside a placeholder view supplied by the host.
 * Control calls are posted to the main looper and act on one static helper and one video view;
 * each does nothing when no helper exists. Player events flow the other way: they are wrapped in
 * runnables and handed to the shared queue, which calls the native notify methods. setPlaceHolder
 * and setQueueMessage come first, and startMoviePlayer must run before a movie can be loaded or
 * played. Activity pause and resume are relayed so the player saves its state and gets a fresh
 * surface.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.movieplayer.MoviePlayer;
import kr.co.sysavan.movieplayer.MoviePlayerHelper;
import kr.co.sysavan.movieplayer.MoviePlayerHelper.MovieSource;
import kr.co.sysavan.movieplayer.MovieVideoView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MoviePlayerProxy {
	/**
	 * Held weakly so this static field does not keep the placeholder or its context alive. Once
	 * the placeholder is collected, get() returns null and startMoviePlayer does nothing.
	 */
	private static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<ViewGroup>(null);
	private static MoviePlayerHelper mMoviePlayerHelper = null;
	private static MovieVideoView mVideoView = null;
	private static CommonGLQueueMessage mQueueMessage = null;
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	static native void nativeNotifyOnPlayingInfo(boolean playing,int position,int duration);
	static native void nativeNotifyOnScreenShotReceived(final byte[] thumb);
	static native void nativeNotifyOnMoviePlayerError();
	static native void nativeNotifyOnPrepareComplete(boolean started,int position,int duration);
	static native void nativeNotifyOnMoviePlayerComplete();
	
	/**
	 * Stored apart from the view so that a mode set early is applied to every video view created
	 * later, by startMoviePlayer or by relayOnResume.
	 */
	private static int mViewMode = 0;

	static public void startMoviePlayer() {
		mHandler.post(new Runnable() {
			public void run() {
				// Translucent while a movie is active; endMoviePlayer sets it back to opaque.
				Cocos2dxGLSurfaceView.setFormatTranslucent();

				ViewGroup viewGroup = mPlaceHolder.get();

				if (viewGroup != null) {
					// Any previous view and player are removed, so the placeholder only ever holds
					// the current video view.
					if (mMoviePlayerHelper != null)
						mMoviePlayerHelper.destroy();
					viewGroup.removeAllViews();
					mVideoView = new MovieVideoView(viewGroup.getContext());
					viewGroup.addView(mVideoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mVideoView.setViewMode(mViewMode);

					mMoviePlayerHelper = new MoviePlayerHelper(viewGroup.getContext());
					mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
					mMoviePlayerHelper.setListener(new MoviePlayerHelper.HelperListener() {
						
						@Override public void onVideoSizeChanged(final MoviePlayerHelper helper, final MovieSource source, final int nWidth, final int nHeight) {
							if (mVideoView != null)
								mVideoView.setVideoSize(nWidth, nHeight);
						}
						@Override public void onStarted(final MoviePlayerHelper helper,final  MovieSource source,final MoviePlayer.PlaybackState playbackState, final boolean isAutoStart) {
							// playbackState fields are read inside the queued runnable, so the
							// native call gets their values at the time the queue runs it, not at
							// the time of the callback.
							mQueueMessage.run(new Runnable() {
								public void run() {
									// onStarted reports through the prepare-complete native call,
									// with isAutoStart as its started flag. onPrepared reports
									// through the playing-info call instead.
									nativeNotifyOnPrepareComplete(isAutoStart, playbackState.position, playbackState.duration);
								}
							});
						}
						@Override public void onPrepared(final MoviePlayerHelper helper,final  MovieSource source,final MoviePlayer.PlaybackState playbackState) {
							mQueueMessage.run(new Runnable() {
								public void run() {
									nativeNotifyOnPlayingInfo(playbackState.playing,playbackState.position,playbackState.duration);
								}
							});
						}
						@Override public void onError(final MoviePlayerHelper helper, final MovieSource source,final MoviePlayer.PlaybackState playbackState,  int what, int extra) {
							mQueueMessage.run(new Runnable() {
								public void run() {
									nativeNotifyOnMoviePlayerError();
								}
							});
						}
						@Override public void onCompletion(final MoviePlayerHelper helper,final  MovieSource source,final MoviePlayer.PlaybackState playbackState) {
							mQueueMessage.run(new Runnable() {
								public void run() {
									nativeNotifyOnMoviePlayerComplete();
								}
							});
						}
						@Override
						public void onThumbnailLoaded(final MoviePlayerHelper helper,final  MovieSource source, final byte[] thumb) {
							mQueueMessage.run(new Runnable() {
								public void run() {
									nativeNotifyOnScreenShotReceived(thumb);
								}
							});
						}
					});
				}
			}
		});
	}

	static public void endMoviePlayer() {
		mHandler.post(new Runnable() {
			public void run() {
				// Teardown happens only when a helper exists, so calling this again does nothing
				// extra. mVideoView is cleared in either case.
				if (mMoviePlayerHelper != null) {
					Cocos2dxGLSurfaceView.setFormatOpaque();
					mMoviePlayerHelper.destroy();
					mMoviePlayerHelper = null;
					ViewGroup viewGroup = mPlaceHolder.get();
					if (viewGroup != null) {
						viewGroup.removeAllViews();
					}
				}
				mVideoView = null;
			}
		});
	}
	
	static public void setPlaceHolder(ViewGroup placeHolder)
	{
		mPlaceHolder = new WeakReference<ViewGroup>(placeHolder);
	}
	
	static public void setQueueMessage(CommonGLQueueMessage queueMessage)
	{
		mQueueMessage = queueMessage;
	}
	
	static public void setViewMode(int nViewMode) {
		mViewMode = nViewMode;
		// The field is set at once but the view update is posted, so the mode applies to the
		// current view if there is one, and otherwise to the next view created.
		mHandler.post(new Runnable() {
			public void run() {
				if (mVideoView != null)
					mVideoView.setViewMode(mViewMode);
			}
		});
	}

	/**
	 * Not posted, so it must be called on the main thread because it changes views. The old
	 * surface is detached before the views are removed; then a new view is built with the saved
	 * mode, its surface is attached, and the helper resumes.
	 */
	public static void relayOnResume() {
		if (mMoviePlayerHelper != null) {
			Cocos2dxGLSurfaceView.setFormatTranslucent();

			mMoviePlayerHelper.setSurfaceView(null);
			ViewGroup viewGroup = mPlaceHolder.get();
			viewGroup.removeAllViews();

			mVideoView = new MovieVideoView(viewGroup.getContext());
			viewGroup.addView(mVideoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mMoviePlayerHelper.setSurfaceView(mVideoView.getSurfaceView());
			mVideoView.setViewMode(mViewMode);

			mMoviePlayerHelper.resume();
		}
	}

	public static void relayOnPause() {
		if (mMoviePlayerHelper != null) {
			// Only saves state; relayOnResume later rebuilds the view and calls resume.
			mMoviePlayerHelper.saveState();
		}
	}

	public static void loadMovie(final String path) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mMoviePlayerHelper != null) {
					String dataPath = path;
					// An "assets/" prefix is stripped before MovieSource.fromPath. For example,
					// "assets/intro.mp4" becomes "intro.mp4", since 7 is the length of "assets/".
					if(dataPath.startsWith("assets/")){
						dataPath = dataPath.substring(7);
					}
					mMoviePlayerHelper.setSource(MovieSource.fromPath(dataPath),0);
				}
			}
		});
	}
	
	public static void play() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.start();
				}
			}
		});
	}

	public static void pause() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.pause();
				}
			}
		});
	}

	public static void seek(final int position) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mMoviePlayerHelper != null) {
					mMoviePlayerHelper.seekTo(position);
				}
			}
		});
	}
	
	public static void loadMovieNPK(final String path,final String mountPath,final String encryptionKeyIn)
	{
		mHandler.post(new Runnable() {
			public void run() {
				if (mMoviePlayerHelper != null) {
					// The file path, mount path and key are passed through unchanged. As with
					// loadMovie, the request is dropped if no helper exists yet.
					mMoviePlayerHelper.setSource(MovieSource.fromFiles(new File(path),mountPath,encryptionKeyIn),0);
				}
			}
		});
	}
}
