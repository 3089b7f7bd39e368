package com.sollavo.core.player.streamer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.lib.Native;
import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays an MP3, AAC or WMA stream as it arrives: an IncrementalHttpInputStreamThread reads and
 * decodes it into the circular byte buffer, and an IncrementalPlayThread plays that buffer through
 * an AudioTrack. The listener hears each UiState change on the main thread.
 */
public class Streamer {

    public enum UiState {
        CONNECTING, BUFFERING, PLAYING, STOPPED, ERROR
    }

    public interface StreamerStateListener {
        void uiStateChanged(UiState uiState);
    }

    // Hz by the sampling-frequency index the decoder reports.
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350};
    private static final long THREAD_JOIN_TIMEOUT = 1000; // in ms

    private static boolean sNativeReady;

    // Shared with the reading and playing threads, which use them directly.
    public CircularByteBuffer cbb;
    public InputStream cbbIn;
    public volatile OutputStream cbbOut;
    // A copy of the played PCM goes to cbbfOut while cbbf is set; nothing here sets it.
    public CircularByteBuffer cbbf;
    public OutputStream cbbfOut;
    public final StreamerBytesManager bytesManager = new StreamerBytesManager();
    public volatile InputStream stream;
    public volatile boolean stopped = true;
    public volatile boolean reading;
    public volatile boolean runout;
    public volatile boolean audioTrackWriteDone;
    public volatile boolean anySuccess;
    public volatile int mbs;
    public volatile int kPerSecond;
    // 101 folds stereo to mono.
    public int playMode;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private StreamingConsts.StreamType mStreamType;
    private volatile StreamerStateListener mListener;
    private volatile UiState mUiState = UiState.STOPPED;
    private volatile boolean mFailed;
    private AudioTrack mAudioTrack;
    private IncrementalHttpInputStreamThread mReader;
    private Thread mReadThread;
    private Thread mPlayThread;

    public void setStreamType(StreamingConsts.StreamType streamType) {
        mStreamType = streamType;
    }

    public void setUiStateListener(StreamerStateListener listener) {
        mListener = listener;
    }

    public UiState getUiState() {
        return mUiState;
    }

    /**
     * True when the last run ended on an error; reset() clears it.
     */
    public boolean didFail() {
        return mFailed;
    }

    /**
     * Starts reading url and playing it. The streams played here are live, so they begin where
     * they are and seconds is not used.
     */
    public void start(String url, float seconds) {
        initNative();
        stopped = false;
        audioTrackWriteDone = false;
        anySuccess = false;
        mFailed = false;
        mbs = 0;
        setUiState(UiState.CONNECTING);

        // The play thread's constructor makes the buffer the reader writes to, so it comes first.
        IncrementalPlayThread player = new IncrementalPlayThread(this);
        mReader = new IncrementalHttpInputStreamThread(this, url, mStreamType) {
            @Override
            protected InputStream prepareStream() throws IOException {
                return openStream(_streamURL);
            }

            @Override
            public float getDuration() {
                // A stream read as it arrives has no known length.
                return 0;
            }
        };
        mReadThread = new Thread(mReader, "StreamerRead");
        mPlayThread = new Thread(player, "StreamerPlay");
        mReadThread.start();
        mPlayThread.start();
    }

    /**
     * Stops both threads and the AudioTrack and waits a little for the threads to end.
     */
    public void shutdown() {
        stopThreads();
        joinThread(mReadThread);
        joinThread(mPlayThread);
        setAudioTrack(null);
        setUiState(UiState.STOPPED);
    }

    /**
     * Makes a shut down streamer ready to start again.
     */
    public void reset() {
        mFailed = false;
        mReader = null;
        mReadThread = null;
        mPlayThread = null;
    }

    public int getDuration() {
        IncrementalHttpInputStreamThread reader = mReader;
        return reader == null ? 0 : (int) (reader.getDuration() * 1000);
    }

    public synchronized AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * Releases the track this one replaces.
     */
    public void setAudioTrack(AudioTrack audioTrack) {
        AudioTrack old;
        synchronized (this) {
            old = mAudioTrack;
            mAudioTrack = audioTrack;
        }
        if (old != null && old != audioTrack) {
            old.release();
        }
    }

    public int samplerate(int sampleRateIndex) {
        return SAMPLE_RATES[sampleRateIndex];
    }

    public int channelconfig(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    public int format(int bitsPerSample) {
        return bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    // The callbacks below come from the two threads. Once stopped, they are no longer news.

    public void onBufferingUpdate(int percent) {
        if (!stopped) {
            setUiState(UiState.BUFFERING);
        }
    }

    /**
     * The decoder has produced the first PCM and the AudioTrack is being made.
     */
    public void onPrepare() {
        if (!stopped) {
            setUiState(UiState.PLAYING);
        }
    }

    /**
     * The stream ended and the buffer is played out.
     */
    public void onCompletion() {
        if (!stopped) {
            stopped = true;
            setUiState(UiState.STOPPED);
        }
    }

    public void onError(ErrorInfo errorInfo) {
        if (!stopped) {
            Logger.logE("Streamer failed: " + errorInfo, errorInfo.getThrowable());
            mFailed = true;
            stopThreads();
            setUiState(UiState.ERROR);
        }
    }

    private void stopThreads() {
        stopped = true;
        audioTrackWriteDone = true;
        // Closing the reading end wakes the play thread from its wait for bytes.
        InputStream in = cbbIn;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.logW("Streamer: failed closing the buffer.", e);
            }
        }
    }

    private void joinThread(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(THREAD_JOIN_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setUiState(UiState uiState) {
        if (mUiState == uiState) {
            return;
        }
        Logger.logD("Streamer [" + mUiState + "] --> [" + uiState + "]");
        mUiState = uiState;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListener();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener();
                }
            });
        }
    }

    private void notifyListener() {
        // A posted call tells the state as it is by then, and nothing once the listener is gone.
        StreamerStateListener listener = mListener;
        if (listener != null) {
            listener.uiStateChanged(mUiState);
        }
    }

    private static synchronized void initNative() {
        if (!sNativeReady) {
            Native.jniInit();
            sNativeReady = true;
        }
    }
}
