/*
 * Wraps either the platform SoundPool or a SoundPoolEngine behind one API, chosen once by the
 * compat flag in the constructor. Every playback, loading and lifecycle call branches on that flag
 * and forwards to the chosen backend. Load-completion events from either backend pass through a
 * private bridge class. The bridge re-reports them to a single wrapper-level listener, guarded by
 * a lock. In platform mode, the ids of loaded sounds are also tracked in a sparse array.
 */
package kr.co.sysavan.soundpoolcompat;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

public class SoundPoolWrapper {
    public interface LoadCompleteListener {
        void onLoadComplete(SoundPoolWrapper soundPool, int sampleId, int status);
    }

    /**
     * Adapts engine callbacks so the listener receives this wrapper rather than the engine.
     */
    private class EngineListenerBridge implements SoundPoolEngine.EngineLoadListener {
        @Override
        public void onLoadComplete(SoundPoolEngine engine, int sampleId, int status) {
            // The listener is read under the same lock that setOnLoadCompleteListener writes it
            // under. A callback therefore sees either the old listener or the new one, never a
            // half-set state.
            synchronized (lock) {
                if (loadListener != null) {
                    loadListener.onLoadComplete(SoundPoolWrapper.this, sampleId, status);
                }
            }
        }
    }

    /**
     * Does the same job as the engine bridge, but for callbacks from the platform SoundPool.
     */
    private class PoolLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            synchronized (lock) {
                if (loadListener != null) {
                    loadListener.onLoadComplete(SoundPoolWrapper.this, sampleId, status);
                }
            }
        }
    }

    private static final boolean loggable = Log.isLoggable("SoundPoolCompat",
            Log.DEBUG);
    private final boolean compat;
    private SoundPool soundPool = null;
    private SoundPoolEngine engine = null;
    private LoadCompleteListener loadListener = null;
    private final Object lock = new Object();

    /**
     * This array exists only in platform mode and stays null in compat mode. It is used as a set
     * of ids: keys matter and values are always null.
     */
    private SparseArray<Object> loadedSounds;

    /**
     * maxStreams is only used by the platform SoundPool. compatAsync is only passed to the engine.
     */
    public SoundPoolWrapper(int maxStreams, int streamType, boolean compat, boolean compatAsync) {
        this.compat = compat;
        if (this.compat) {
            engine = new SoundPoolEngine(streamType, compatAsync);
        } else {
            // The third argument is the source quality, which the platform SoundPool does not use.
            // It is set to 0.
            soundPool = new SoundPool(maxStreams, streamType, 0);
            loadedSounds = new SparseArray<Object>(256);
        }
    }

    private boolean removeSound(int soundId, boolean result) {
        synchronized (loadedSounds) {
            loadedSounds.remove(soundId);
        }
        return result;
    }

    private int registerSound(int soundId) {
        synchronized (loadedSounds) {
            // append assumes keys arrive in increasing order for efficient insertion. SparseArray
            // still handles out-of-order ids correctly.
            loadedSounds.append(soundId, null);
        }
        return soundId;
    }

    public int play(int soundID, float leftVolume, float rightVolume,
                    int priority, int loop, float rate) {
        // In compat mode a null is passed as the engine's extra last argument.
        return compat ? engine.play(soundID, leftVolume, rightVolume, priority,
                loop, rate, null) : soundPool.play(soundID, leftVolume,
                rightVolume, priority, loop, rate);
    }

    public int load(AssetFileDescriptor afd, int priority) {
        // In platform mode the returned sample id is recorded before it is handed back. In compat
        // mode the engine's id is returned untouched.
        return compat ? engine.load(afd) : registerSound(soundPool.load(afd, priority));
    }

    public int load(String path, int priority) {
        return compat ? engine.load(path) :
                registerSound(soundPool.load(path, priority));
    }

    public void release() {
        if (compat) {
            engine.release();
        } else {
            soundPool.release();
        }
    }

    public final void setVolume(int streamID, float leftVolume, float rightVolume) {
        if (compat) {
            engine.setVolume(streamID, leftVolume, rightVolume);
        } else {
            soundPool.setVolume(streamID, leftVolume, rightVolume);
        }
    }

    /**
     * A null listener removes the backend callback entirely instead of installing a bridge that
     * would forward to nothing.
     */
    public void setOnLoadCompleteListener(LoadCompleteListener listener) {
        boolean clear = (listener == null);

        synchronized (lock) {
            this.loadListener = listener;
        }
        if (compat) {
            // The listener field is updated before the bridge is installed, so a callback that
            // arrives immediately finds the new listener.
            engine.setOnLoadCompleteListener(clear ? null : new EngineListenerBridge());
        } else {
            soundPool.setOnLoadCompleteListener(clear ? null : new PoolLoadListener());
        }
    }

    public boolean unload(int soundID) {
        // Returns the platform unload result after dropping the id from loadedSounds.
        return compat ? engine.unload(soundID) :
                removeSound(soundID, soundPool.unload(soundID));
    }

    public void autoPause() {
        if (compat) {
            engine.autoPause();
        } else {
            soundPool.autoPause();
        }
    }

    public void pause(int streamID) {
        if (compat) {
            engine.pause(streamID);
        } else {
            soundPool.pause(streamID);
        }
    }

    public void resume(int streamID) {
        if (compat) {
            engine.resume(streamID);
        } else {
            soundPool.resume(streamID);
        }
    }

    public boolean isCompat() {
        return compat;
    }

    /**
     * Returns null in platform mode, because no engine is created there.
     */
    public SoundPoolEngine getEngine() {
        return engine;
    }

    public void stop(int streamID) {
        if (compat) {
            engine.stop(streamID);
        } else {
            soundPool.stop(streamID);
        }
    }
}
