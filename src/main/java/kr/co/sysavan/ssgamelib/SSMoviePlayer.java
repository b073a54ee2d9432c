/*
 * Plays a video into a given SurfaceView through a MediaPlayer that is rebuilt for each play call.
 * Every play overload first waits for the surface: until surfaceCreated fires, it reposts itself
 * every 50 ms and returns false. Then playInternal releases any previous player, attaches a new
 * one to the holder and installs listeners that forward to whichever caller listeners are set when
 * each event fires. prepare runs synchronously, and the first video size report starts playback. A
 * runnable polls the position every 100 ms to tell the caller when the first frame has replaced
 * the surface's initial content.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SSMoviePlayer implements SurfaceHolder.Callback {
    private Context mContext = null;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceView mSv = null;
    private SurfaceHolder mSh = null;
    /**
     * Set and cleared only by the SurfaceHolder callbacks; the play overloads read it to decide
     * whether to defer.
     */
    private Boolean mIsSurfaceCreated = false;
    /**
     * A Handler built with no argument runs on the looper of the thread that creates it, so
     * deferred play calls and the render checker run on the constructing thread.
     */
    Handler mPlayHandler = new Handler();

    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private OnRenderStartAtFirst mOnRenderStartAtFirst = null;

    private Handler mHandler = null;
    /**
     * Stops polling once the position passes 0 or the player is gone. release nulls the player, so
     * the first poll after a release ends the loop.
     */
    private Runnable mCheckerRenderStart = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.getCurrentPosition() > 0) {
                    // 일부러 만든 서피스뷰의 첫 화면이 비디오의 첫 프레임으로 바뀌는 순간이다.
                    if (mOnRenderStartAtFirst != null)
                        mOnRenderStartAtFirst.onRenderStartFromFirst();
                } else {
                    mHandler.postDelayed(mCheckerRenderStart, 100);
                }
            }
        }
    };

    public static interface OnRenderStartAtFirst {
        // 일부러 만든 서피스뷰의 첫 화면이 비디오의 첫 프레임으로 바뀌는 순간이다.
        void onRenderStartFromFirst();
    }

    public SSMoviePlayer(Context c, SurfaceView sv) {
        mContext = c;
        mSv = sv;
        mSh = mSv.getHolder();
        // Registering this object is what delivers surfaceCreated and surfaceDestroyed, which gate
        // every play call.
        mSh.addCallback(this);
        mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHandler = new Handler();
    }

    /**
     * Reached only once the surface exists, so the new player can take the holder as its display
     * before any data source is set.
     */
    private void playInternal() {
        if (mMediaPlayer != null) {
            release();
        }

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDisplay(mSh);
        // Removing first keeps a single checker running when play is called again before the
        // previous one finished.
        mHandler.removeCallbacks(mCheckerRenderStart);
        mHandler.post(mCheckerRenderStart);
        // The wrappers read the listener fields when events fire, so a listener set after play
        // still receives later events.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mp);
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mOnBufferingUpdateListener != null)
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mCheckerRenderStart);
                if (mOnCompletionListener != null)
                    mOnCompletionListener.onCompletion(mp);
            }
        });
        // Playback starts on the first video size report, not from onPrepared, so the caller does
        // not call start itself; later reports leave a pause alone.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mMediaPlayer.start();
                mp.setOnVideoSizeChangedListener(null);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false below makes MediaPlayer also call the completion listener, which
                // removes the checker again and notifies the caller.
                mHandler.removeCallbacks(mCheckerRenderStart);
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(mp, what, extra);
                return false;    // 이후 콜백이 이어가도록, false를 리턴한다.
            }
        });
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Returns true only when it actually paused a playing player.
     */
    public Boolean pause() {
        boolean ret = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            ret = true;
        }
        return ret;
    }

    /**
     * A deferred call returns false at once and the retried call's result is lost, so false here
     * does not by itself mean playback failed.
     */
    public Boolean play(final int rawResId) {

        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(rawResId);
                }
            }, 50);
            return false;
        }
        playInternal();
        try {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(rawResId);
            // MediaPlayer allows the descriptor to be closed once setDataSource returns, so this
            // overload closes the one it opened.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Unlike the resource overload, this one leaves afd open; the caller keeps and closes it.
     */
    public Boolean play(final AssetFileDescriptor afd) {

        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(afd);
                }
            }, 50);
            return false;
        }
        playInternal();
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public Boolean play(final FileDescriptor fileDescriptor) {

        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(fileDescriptor);
                }
            }, 50);
            return false;
        }
        playInternal();
        try {
            // The whole descriptor is used as the media, unlike the start offset and length passed
            // for asset descriptors.
            mMediaPlayer.setDataSource(fileDescriptor);
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public Boolean play(final String url) {
        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(url);
                }
            }, 50);
            return false;
        }
        playInternal();
        try {
            // prepare blocks until the source is ready, which for a network URL can take a while
            // on the calling thread.
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Mutes before stopping, and nulls the field so the checker and pause/resume see no player; a
     * second call does nothing.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(0f, 0f);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Starts whenever a player exists and is not playing, returning true in that case.
     */
    public Boolean resume() {
        boolean ret = false;
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            ret = true;
        }
        return ret;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnRenderStartAtFirst(OnRenderStartAtFirst listener) {
        mOnRenderStartAtFirst = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Once this fires, pending deferred play calls proceed on their next retry.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
    }

    /**
     * Clearing the flag makes later play calls wait again for a new surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurfaceCreated = false;
    }

}
