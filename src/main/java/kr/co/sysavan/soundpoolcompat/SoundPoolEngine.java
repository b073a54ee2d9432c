package kr.co.sysavan.soundpoolcompat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SoundPool's calls on MediaPlayer, for devices whose SoundPool misbehaves. A sample keeps its
 * source and one prepared player; each play takes that player, or prepares another when it is in
 * use, and a stream that ends hands its player back to its sample. Ids start at 1; 0 is a failure.
 */
public class SoundPoolEngine {
    public interface EngineLoadListener {
        /** status is 0 when the sample loaded, 1 when it did not (the sample is then dropped). */
        void onLoadComplete(SoundPoolEngine engine, int sampleId, int status);
    }

    private class Sample {
        final int id;
        final String path;
        final ParcelFileDescriptor fd;
        final long offset;
        final long length;
        MediaPlayer idle = null;

        Sample(int id, String path, ParcelFileDescriptor fd, long offset, long length) {
            this.id = id;
            this.path = path;
            this.fd = fd;
            this.offset = offset;
            this.length = length;
        }

        MediaPlayer open() throws IOException {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioStreamType(streamType);
                if (path != null) {
                    mp.setDataSource(path);
                } else {
                    mp.setDataSource(fd.getFileDescriptor(), offset, length);
                }
                mp.prepare();
                return mp;
            } catch (IOException | RuntimeException e) {
                mp.release();
                throw e;
            }
        }

        void close() {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static class Stream {
        final int id;
        final Sample sample;
        final MediaPlayer mp;
        final Runnable onComplete;
        int loopsLeft;
        boolean paused = false;

        Stream(int id, Sample sample, MediaPlayer mp, int loop, Runnable onComplete) {
            this.id = id;
            this.sample = sample;
            this.mp = mp;
            this.loopsLeft = loop;
            this.onComplete = onComplete;
        }
    }

    private final int streamType;
    private final boolean async;
    private final SparseArray<Sample> samples = new SparseArray<Sample>();
    private final SparseArray<Stream> streams = new SparseArray<Stream>();
    private int nextSampleId = 1;
    private int nextStreamId = 1;
    private volatile EngineLoadListener listener = null;

    /**
     * @param async when true a load prepares its sample on a thread of its own and the listener
     *              hears it there; otherwise both happen in load, on the caller's thread
     */
    public SoundPoolEngine(int streamType, boolean async) {
        this.streamType = streamType;
        this.async = async;
    }

    public void setOnLoadCompleteListener(EngineLoadListener listener) {
        this.listener = listener;
    }

    /**
     * The descriptor is duplicated, so the caller may close afd once this returns.
     */
    public int load(AssetFileDescriptor afd) {
        try {
            // The duplicate belongs to the Sample and is closed by Sample.close.
            return load(null, ParcelFileDescriptor.dup(afd.getFileDescriptor()), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            return 0;
        }
    }

    public int load(String path) {
        return load(path, null, 0, 0);
    }

    private int load(String path, ParcelFileDescriptor fd, long offset, long length) {
        final Sample sample;
        synchronized (this) {
            // Ids are taken under the lock, so loads from several threads get distinct ids. The
            // sample is registered before it is prepared, so a play can already open its own
            // player.
            sample = new Sample(nextSampleId++, path, fd, offset, length);
            samples.put(sample.id, sample);
        }
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareSample(sample);
                }
            }, "SoundPoolEngine").start();
        } else {
            prepareSample(sample);
        }
        // In async mode the id is returned before the sample is ready.
        return sample.id;
    }

    private void prepareSample(Sample sample) {
        int status = 0;
        try {
            MediaPlayer mp = sample.open();
            synchronized (this) {
                // Unloaded meanwhile, or a play already prepared its own player.
                if (samples.get(sample.id) == sample && sample.idle == null) {
                    sample.idle = mp;
                    mp = null;
                }
            }
            if (mp != null) {
                // A prepared player that is no longer wanted is released outside the lock.
                mp.release();
            }
        } catch (IOException | RuntimeException e) {
            status = 1;
            synchronized (this) {
                if (samples.get(sample.id) == sample) {
                    samples.remove(sample.id);
                }
            }
            sample.close();
        }
        // The listener is read once, since release may clear it at any time.
        EngineLoadListener l = listener;
        if (l != null) {
            l.onLoadComplete(this, sample.id, status);
        }
    }

    /**
     * loop is SoundPool's: 0 plays once, n repeats n more times, -1 repeats for ever. rate changes
     * speed and pitch together, as SoundPool's does. priority is not used: streams have no limit.
     * onComplete, if given, runs when the stream has played to its end.
     */
    public int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate,
                    Runnable onComplete) {
        Sample sample;
        MediaPlayer mp;
        synchronized (this) {
            sample = samples.get(sampleId);
            if (sample == null) {
                // An unknown or unloaded id gives 0.
                return 0;
            }
            mp = sample.idle;
            sample.idle = null;
        }
        try {
            if (mp == null) {
                // This prepares synchronously on the caller's thread, when the idle player is in
                // use or not yet prepared.
                mp = sample.open();
            }
            mp.setVolume(leftVolume, rightVolume);
            // -1 loops inside MediaPlayer. Positive counts are replayed by onStreamEnd, so loop 2
            // plays three times.
            mp.setLooping(loop < 0);
            mp.setPlaybackParams(new PlaybackParams().setSpeed(rate).setPitch(rate));
        } catch (IOException | RuntimeException e) {
            if (mp != null) {
                mp.release();
            }
            return 0;
        }
        final Stream stream;
        synchronized (this) {
            // The stream is registered before it starts, so its completion always finds it.
            stream = new Stream(nextStreamId++, sample, mp, loop, onComplete);
            streams.put(stream.id, stream);
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onStreamEnd(stream);
            }
        });
        mp.start();
        return stream.id;
    }

    private void onStreamEnd(Stream stream) {
        if (stream.loopsLeft > 0) {
            stream.loopsLeft--;
            // start after completion plays again from the beginning.
            stream.mp.start();
            return;
        }
        boolean reused = false;
        synchronized (this) {
            // A stream that stop removed has already had its player released.
            if (streams.get(stream.id) != stream) {
                return;
            }
            streams.remove(stream.id);
            // The player goes back to its sample only if the sample is still loaded and has no
            // idle player. Otherwise it is released.
            if (samples.get(stream.sample.id) == stream.sample && stream.sample.idle == null) {
                stream.sample.idle = stream.mp;
                reused = true;
            }
        }
        if (!reused) {
            stream.mp.release();
        }
        // onComplete runs outside the lock, on the thread of the completion callback.
        if (stream.onComplete != null) {
            stream.onComplete.run();
        }
    }

    private synchronized Stream getStream(int streamId) {
        return streams.get(streamId);
    }

    public final void setVolume(int streamId, float leftVolume, float rightVolume) {
        Stream stream = getStream(streamId);
        if (stream != null) {
            stream.mp.setVolume(leftVolume, rightVolume);
        }
    }

    public void pause(int streamId) {
        Stream stream = getStream(streamId);
        if (stream != null && stream.mp.isPlaying()) {
            stream.mp.pause();
            stream.paused = true;
        }
    }

    /**
     * Resumes a stream paused by pause or autoPause.
     */
    public void resume(int streamId) {
        Stream stream = getStream(streamId);
        // Only a stream that pause marked as paused is restarted here, never one that ended.
        if (stream != null && stream.paused) {
            stream.paused = false;
            stream.mp.start();
        }
    }

    /**
     * Pauses every stream that plays.
     */
    public void autoPause() {
        // The ids are copied under the lock and paused outside it, since pause takes the lock
        // again.
        List<Integer> ids = new ArrayList<Integer>();
        synchronized (this) {
            for (int i = 0; i < streams.size(); i++) {
                ids.add(streams.keyAt(i));
            }
        }
        for (int id : ids) {
            pause(id);
        }
    }

    public void stop(int streamId) {
        Stream stream;
        synchronized (this) {
            stream = streams.get(streamId);
            if (stream == null) {
                return;
            }
            // The stream is removed under the lock, so a completion arriving later returns without
            // touching the released player.
            streams.remove(streamId);
        }
        stream.mp.stop();
        stream.mp.release();
    }

    /**
     * Streams already playing the sample play on. False when there is no such sample.
     */
    public boolean unload(int sampleId) {
        Sample sample;
        MediaPlayer idle;
        synchronized (this) {
            sample = samples.get(sampleId);
            if (sample == null) {
                return false;
            }
            samples.remove(sampleId);
            idle = sample.idle;
            sample.idle = null;
        }
        if (idle != null) {
            idle.release();
        }
        sample.close();
        return true;
    }

    /**
     * Stops every stream and drops every sample; the engine is not used afterwards.
     */
    public void release() {
        List<Stream> oldStreams = new ArrayList<Stream>();
        List<Sample> oldSamples = new ArrayList<Sample>();
        List<MediaPlayer> idle = new ArrayList<MediaPlayer>();
        synchronized (this) {
            for (int i = 0; i < streams.size(); i++) {
                oldStreams.add(streams.valueAt(i));
            }
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.valueAt(i);
                oldSamples.add(sample);
                if (sample.idle != null) {
                    idle.add(sample.idle);
                    sample.idle = null;
                }
            }
            streams.clear();
            samples.clear();
            // Once the listener is cleared, a load still preparing reports nothing. Because its
            // sample is gone, it releases its player.
            listener = null;
        }
        for (Stream stream : oldStreams) {
            stream.mp.release();
        }
        for (MediaPlayer mp : idle) {
            mp.release();
        }
        for (Sample sample : oldSamples) {
            sample.close();
        }
    }
}
