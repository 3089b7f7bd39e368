/*
 * Adapts a Streamer to the PlayerWrapper interface. Its states come from the streamer's UI state
 * listener instead of being set by its own calls. Pause and stop shut the streamer down, and start
 * restarts it from a stored millisecond offset. As a result, seeking only changes where the next
 * start begins. The position is that offset plus the time a TimeTracker counts on a single
 * scheduled thread. Each state change starts, pauses or clears the count.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioTrack;

import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamerPlayerWrapper extends PlayerWrapper {

    private Streamer _streamer;
    private StreamingConsts.StreamType _streamType;
    /**
     * Offset in milliseconds from which the next start() begins. It is changed by seekTo() and
     * cleared by stop().
     */
    private int _timeOffset;
    private String _streamPath;
    private float _currentVolume;

    private Streamer.StreamerStateListener _uiStateListener = new Streamer.StreamerStateListener() {
        @Override
        public void uiStateChanged(Streamer.UiState uiState) {
            // Each streamer event is mapped to a State and applied through the overriding
            // setState(), which also drives the tracker.
            setState(getState(uiState));
        }
    };

    public void setStreamType(StreamingConsts.StreamType _streamType) {
        this._streamType = _streamType;
    }

    @Override
    public void setDataSource(String path) {
        _streamPath = path;
    }

    @Override
    public String getDataSource() {
        return _streamPath;
    }

    @Override
    public void prepareAsync() {
        // No separate prepare step exists here, so preparing begins streaming at once.
        start();
    }

    @Override
    public boolean isPlaying() {
        return _streamer.getUiState() == Streamer.UiState.PLAYING;
    }

    @Override
    public void seekTo(int msec) {
        // Seeking only stores an offset for the next start(), and only for HLS. It does not move a
        // stream that is already playing. The elapsed time restarts at 0, so the position is the
        // new offset until the next start() counts on from it.
        if (isSeekEnabled()) {
            _timeOffset = msec;
            getTracker().resetElapsedTimeTrack();
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return _streamType == StreamingConsts.StreamType.HLS;
    }

    @Override
    public void pause() {
        // Pausing shuts the streamer down and resets it, so resuming restarts the stream from the
        // stored offset. The elapsed time is cleared with it, so the position is that offset.
        _streamer.shutdown();
        _streamer.reset();
        getTracker().resetElapsedTimeTrack();
    }

    @Override
    public void start() {
        // Converted to seconds for the streamer. For example, a 90000 ms offset starts at 90.0.
        float startPosition = _timeOffset / 1000.0f;
        _streamer.start(_streamPath, startPosition);
    }

    @Override
    public void stop() {
        // Clearing the offset and the elapsed time makes the next start, and its position, begin
        // at 0.
        _timeOffset = 0;
        _streamer.shutdown();
        getTracker().resetElapsedTimeTrack();
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
    }

    @Override
    public void reset() {
        stop();
        // The old streamer's listener is detached, so its late events cannot change this wrapper's
        // state. The new streamer gets the current stream type.
        _streamer.setUiStateListener(null);
        _streamer = new Streamer();
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);
        setState(State.IDLE);
    }

    @Override
    public State getState() {
        // Reads the streamer's live UI state rather than the stored _currentState.
        return getState(_streamer.getUiState());
    }

    private State getState(Streamer.UiState uiState) {
        State result = State.IDLE;
        switch (uiState) {
            case PLAYING:
                result = State.STARTED;
                break;
            case STOPPED:
                // A stopped streamer is treated as paused unless it failed, and then it is treated
                // as ERROR.
                result = State.PAUSED;
                if (_streamer.didFail()) {
                    result = State.ERROR;
                }
                break;
            case CONNECTING:
            case BUFFERING:
                result = State.PREPARING;
                break;
            case ERROR:
                result = State.ERROR;
                break;
            // Any other UI state maps to IDLE.
            default:
                break;
        }
        return result;
    }

    @Override
    public void release() {
        stop();
        // The tracker's thread ends with the release; a later start makes a new tracker.
        if (_tracker != null) {
            _tracker._executor.shutdown();
            _tracker = null;
        }
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    @Override
    public int getPosition() {
        int result = 0;
        if (_streamer != null) {
            // For example, an offset of 60000 plus 900 counted milliseconds gives 60900.
            result = _timeOffset + (int) getTracker().getElapsedTime();
        }
        return result;
    }

    @Override
    public int getDuration() {
        return _streamer.getDuration();
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        if (_streamer != null) {
            AudioTrack audioTrack = _streamer.getAudioTrack();
            if (audioTrack != null) {
                Logger.logD("StreamerPlayer setVolume volume=" + volume);
                // With no audio track yet, nothing is set and the stored volume stays as it was.
                audioTrack.setStereoVolume(volume, volume);
                _currentVolume = volume;
            }
        }
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    protected void setState(State state) {
        super.setState(state);
        // This runs even when the state did not change. STARTED schedules counting, PAUSED and
        // PREPARING hold the count, and ERROR and STOPPED clear it.
        switch (state) {
            case STARTED: {
                getTracker().trackElapsedTime();
                break;
            }
            case PAUSED:
            case PREPARING: {
                getTracker().pauseElapsedTimeTrack();
                break;
            }
            case ERROR:
            case STOPPED: {
                getTracker().resetElapsedTimeTrack();
                break;
            }
        }
    }

    private TimeTracker _tracker;

    private TimeTracker getTracker() {
        if (_tracker == null) {
            _tracker = new TimeTracker();
        }
        return _tracker;
    }

    /**
     * Counts playing time in fixed 300 ms steps rather than reading a clock. After one second of
     * play the count is 900, from ticks at 300, 600 and 900.
     */
    private class TimeTracker {
        private static final long SAMPLE_INTERVAL = 300;
        private final ScheduledExecutorService _executor;
        private ScheduledFuture _trackerTask;
        /**
         * Written on the executor thread and read by getPosition() on the caller's thread.
         */
        private volatile long _elapsedTime;

        protected void trackElapsedTime() {
            // A new task is scheduled only when none is running, so repeated STARTED states do not
            // count twice.
            if (_trackerTask == null || _trackerTask.isCancelled()) {
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        _elapsedTime += SAMPLE_INTERVAL;
                    }
                };
                _trackerTask = _executor.scheduleAtFixedRate(task, SAMPLE_INTERVAL, SAMPLE_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }

        protected void pauseElapsedTimeTrack() {
            if (_trackerTask != null) {
                // Cancelling with false lets a tick that is already running finish. The count is
                // kept.
                _trackerTask.cancel(false);
            }
        }

        protected void resetElapsedTimeTrack() {
            pauseElapsedTimeTrack();
            _elapsedTime = 0;
        }

        protected long getElapsedTime() {
            return _elapsedTime;
        }

        protected TimeTracker() {
            _executor = Executors.newScheduledThreadPool(1);
            _elapsedTime = 0;
        }
    }

    public StreamerPlayerWrapper(Context context) {
        super(context);
        _streamer = new Streamer();
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);

        // AAC is the default type, so seeking is off until HLS is set. The streamer receives the
        // type on reset().
        setStreamType(StreamingConsts.StreamType.AAC);
        _currentVolume = 1;
    }
}
