package kr.co.sysavan.movieplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.sysavan.android_npk2.NpkCache.NpkEntity;
import kr.co.sysavan.android_npk2.NpkLoader;

/**
 * Plays one source at a time on the SurfaceView given, from the main thread. The source is prepared
 * whether or not the surface exists yet; the picture is attached once the surface is created.
 * saveState releases the player and resume prepares the source again where it was.
 */
public class MoviePlayerHelper implements SurfaceHolder.Callback {
    public interface HelperListener {
        void onVideoSizeChanged(MoviePlayerHelper helper, MovieSource source, int width, int height);

        /** The source is prepared; it does not play yet. */
        void onPrepared(MoviePlayerHelper helper, MovieSource source, MoviePlayer.PlaybackState playbackState);

        /**
         * Follows onPrepared once the start is settled: isAutoStart is true when playback began on
         * its own, because start was called while preparing or resume restored a playing movie.
         */
        void onStarted(MoviePlayerHelper helper, MovieSource source, MoviePlayer.PlaybackState playbackState, boolean isAutoStart);

        /** The player is gone after an error; setSource starts over. */
        void onError(MoviePlayerHelper helper, MovieSource source, MoviePlayer.PlaybackState playbackState, int what, int extra);

        void onCompletion(MoviePlayerHelper helper, MovieSource source, MoviePlayer.PlaybackState playbackState);

        /** A PNG of the frame at the position setSource started from. */
        void onThumbnailLoaded(MoviePlayerHelper helper, MovieSource source, byte[] thumb);
    }

    /**
     * A movie in the assets, in a file, or an entity inside an NPK package.
     */
    public static class MovieSource {
        private final String mPath;
        private final File mNpk;
        private final String mMountPath;
        private final String mKey;
        private byte[] mNpkData = null;

        private MovieSource(String path, File npk, String mountPath, String key) {
            mPath = path;
            mNpk = npk;
            mMountPath = mountPath;
            mKey = key;
        }

        /**
         * An absolute path is a file; any other path is in the assets ("assets/" already cut off).
         */
        public static MovieSource fromPath(String path) {
            return new MovieSource(path, null, null, null);
        }

        /**
         * The entity mountPath inside the package npk. key is the package's secret as a number;
         * null or empty means none.
         */
        public static MovieSource fromFiles(File npk, String mountPath, String key) {
            return new MovieSource(null, npk, mountPath, key);
        }

        void setDataSource(Context context, MediaPlayer mp) throws IOException {
            if (mNpk != null) {
                // The whole entity is held in memory and served from there.
                mp.setDataSource(new BytesDataSource(npkData()));
            } else if (new File(mPath).isAbsolute()) {
                mp.setDataSource(mPath);
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(mPath)) {
                    mp.setDataSource(afd);
                }
            }
        }

        /**
         * The frame at position (ms) as PNG bytes, or null when there is none.
         */
        byte[] loadFrame(Context context, int position) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                if (mNpk != null) {
                    retriever.setDataSource(new BytesDataSource(npkData()));
                } else if (new File(mPath).isAbsolute()) {
                    retriever.setDataSource(mPath);
                } else {
                    try (AssetFileDescriptor afd = context.getAssets().openFd(mPath)) {
                        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                }
                // getFrameAtTime takes microseconds, so 1500 ms becomes 1,500,000 µs. The long
                // multiply keeps large positions from overflowing.
                Bitmap frame = retriever.getFrameAtTime(position * 1000L);
                if (frame == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                return out.toByteArray();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        /**
         * Reads the whole entity once, through NpkLoader's package cache; the player and the
         * thumbnail share the bytes.
         */
        private synchronized byte[] npkData() throws IOException {
            if (mNpkData == null) {
                // A key that is not a number throws NumberFormatException. Both callers catch it
                // as a RuntimeException.
                int secret = (mKey == null || mKey.isEmpty()) ? 0 : Integer.parseInt(mKey);
                NpkEntity entity = NpkLoader.loadEntity(mNpk.getPath(), mMountPath, secret, 0);
                if (entity == null) {
                    throw new FileNotFoundException(mNpk.getPath() + ": " + mMountPath);
                }
                int size = entity.getSize();
                // A negative size means the package was closed.
                if (size < 0) {
                    throw new IOException("package closed: " + mNpk.getPath());
                }
                byte[] data = new byte[size];
                // One read from the start of the entity into the start of the buffer.
                if (entity.read(data, 0, size) != size) {
                    throw new IOException("short read: " + mNpk.getPath() + ": " + mMountPath);
                }
                mNpkData = data;
            }
            return mNpkData;
        }
    }

    /** Serves MediaPlayer and MediaMetadataRetriever from bytes in memory. */
    private static class BytesDataSource extends MediaDataSource {
        private final byte[] mData;

        BytesDataSource(byte[] data) {
            mData = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            // -1 tells the reader that the end of the data is reached.
            if (position >= mData.length) {
                return -1;
            }
            // The count is clipped to the bytes left: with 100 bytes, position 90 and size 32, 10
            // bytes are copied.
            int count = (int) Math.min(size, mData.length - position);
            System.arraycopy(mData, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public long getSize() {
            return mData.length;
        }

        /**
         * Nothing to free here. The bytes stay with the MovieSource, which may open another source
         * on them.
         */
        @Override
        public void close() {
        }
    }

    private final Context mContext;
    /**
     * Thumbnail results are posted here, so listeners hear them on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private HelperListener mListener = null;
    private MovieSource mSource = null;
    private MoviePlayer mPlayer = null;
    // Where the player being prepared starts, and whether it starts playing by itself.
    private int mStartPosition = 0;
    private boolean mStartPending = false;
    // Set by saveState, which releases the player; resume prepares again from it.
    private MoviePlayer.PlaybackState mSavedState = null;

    public MoviePlayerHelper(Context context) {
        mContext = context;
    }

    /**
     * null detaches the picture from the current surface.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
        }
        mSurfaceView = surfaceView;
        // The holder stays null until the new view's surfaceCreated.
        mSurfaceHolder = null;
        if (mPlayer != null) {
            mPlayer.mediaPlayer.setDisplay(null);
        }
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
        }
    }

    public void setListener(HelperListener listener) {
        mListener = listener;
    }

    /**
     * Prepares source to play from startPosition (ms), and loads its thumbnail at that position in
     * the background.
     */
    public void setSource(final MovieSource source, final int startPosition) {
        mSource = source;
        // A new source drops the saved state, so resume cannot bring back the old source's
        // position.
        mSavedState = null;
        prepare(startPosition, false);

        // The frame is read and encoded off the main thread; for an NPK source this may also read
        // the whole entity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] thumb = source.loadFrame(mContext, startPosition);
                if (thumb != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A thumbnail that arrives after the source was replaced is dropped.
                            if (source == mSource && mListener != null) {
                                mListener.onThumbnailLoaded(MoviePlayerHelper.this, source, thumb);
                            }
                        }
                    });
                }
            }
        }, "MovieThumbnail").start();
    }

    /**
     * Before the source is prepared, playback starts as soon as it is.
     */
    public void start() {
        if (mPlayer != null) {
            if (mPlayer.prepared) {
                mPlayer.mediaPlayer.start();
            } else {
                mStartPending = true;
            }
        }
    }

    public void pause() {
        if (mPlayer != null) {
            if (mPlayer.prepared && mPlayer.mediaPlayer.isPlaying()) {
                mPlayer.mediaPlayer.pause();
            }
            // Pausing also cancels a start that was waiting for the prepare.
            mStartPending = false;
        }
    }

    /**
     * Before the source is prepared, this moves where it will start.
     */
    public void seekTo(int position) {
        if (mPlayer != null) {
            if (mPlayer.prepared) {
                mPlayer.mediaPlayer.seekTo(position);
            } else {
                mStartPosition = position;
            }
        }
    }

    /**
     * Keeps the position and whether the movie plays, and releases the player.
     */
    public void saveState() {
        if (mPlayer != null) {
            // An unprepared player keeps the pending start and the start position, with duration
            // 0.
            mSavedState = mPlayer.prepared ? mPlayer.getPlaybackState()
                    : new MoviePlayer.PlaybackState(mStartPending, mStartPosition, 0);
            releasePlayer();
        }
    }

    /**
     * Prepares the source again from the state saveState kept; playing resumes if it played.
     */
    public void resume() {
        // Without an earlier saveState, resume does nothing.
        if (mSavedState != null && mSource != null) {
            MoviePlayer.PlaybackState state = mSavedState;
            mSavedState = null;
            prepare(state.position, state.playing);
        }
    }

    public void destroy() {
        releasePlayer();
        setSurfaceView(null);
        mSource = null;
        mSavedState = null;
        mListener = null;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * A fresh MediaPlayer for mSource. Callbacks of a player that has since been replaced are
     * dropped.
     */
    private void prepare(int position, boolean autoStart) {
        // Once mPlayer holds the new player, the old player's callbacks fail their player ==
        // mPlayer check and are ignored.
        releasePlayer();
        final MovieSource source = mSource;
        final MoviePlayer player = new MoviePlayer();
        mPlayer = player;
        mStartPosition = position;
        mStartPending = autoStart;

        MediaPlayer mp = player.mediaPlayer;
        if (mSurfaceHolder != null) {
            mp.setDisplay(mSurfaceHolder);
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (player != mPlayer) {
                    return;
                }
                // This is set before the listeners run, so a start, pause or seekTo from
                // onPrepared acts on the player directly.
                player.prepared = true;
                // Position 0 needs no seek.
                if (mStartPosition > 0) {
                    mp.seekTo(mStartPosition);
                }
                if (mListener != null) {
                    mListener.onPrepared(MoviePlayerHelper.this, source, player.getPlaybackState());
                }
                // mStartPending is read after onPrepared, so a pause called from that listener
                // cancels the automatic start.
                boolean started = mStartPending;
                mStartPending = false;
                if (started) {
                    mp.start();
                }
                if (mListener != null) {
                    mListener.onStarted(MoviePlayerHelper.this, source, player.getPlaybackState(), started);
                }
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (player == mPlayer && mListener != null) {
                    mListener.onVideoSizeChanged(MoviePlayerHelper.this, source, width, height);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mPlayer && mListener != null) {
                    mListener.onCompletion(MoviePlayerHelper.this, source, player.getPlaybackState());
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (player == mPlayer) {
                    fail(source, what, extra);
                }
                // Handled, so no onCompletion follows.
                return true;
            }
        });

        try {
            source.setDataSource(mContext, mp);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened is reported as an unknown error with MEDIA_ERROR_IO.
            // The player is released before prepare returns.
            fail(source, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void fail(MovieSource source, int what, int extra) {
        // A player in error answers no state queries and cannot be stopped, only released.
        mPlayer.prepared = false;
        // With prepared cleared, the state reported is not playing, at 0 of 0.
        MoviePlayer.PlaybackState state = mPlayer.getPlaybackState();
        releasePlayer();
        if (mListener != null) {
            mListener.onError(this, source, state, what, extra);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            // The surface may come after prepare has begun; the picture is attached at that point.
            mPlayer.mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached before the surface goes away.
        mSurfaceHolder = null;
        if (mPlayer != null) {
            mPlayer.mediaPlayer.setDisplay(null);
        }
    }
}
