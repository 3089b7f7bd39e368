/*
 * Base class that holds a player's current State and its Context. It notifies one optional
 * StateListener when the state changes. Subclasses call setState() as playback moves on. The call
 * is logged each time, but the listener hears only real changes, each time with the new state and
 * an optional extra string. The audio service is fetched lazily, and getMaxVolume() reads the
 * maximum volume of the music stream from it.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;

import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper {

    protected State _currentState;
    private AudioManager _audioManager;
    protected final Context _context;

    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
        // Every wrapper starts in IDLE.
        _currentState = State.IDLE;
    }

    public void setStateListener(StateListener stateListener) {
        this._stateListener = stateListener;
    }

    protected void setState(State state) {
        setState(state, null);
    }

    protected void setState(State state, String extra) {
        Logger.logD("Player [" + _currentState + "] --> [" + state + "]");
        // Setting the same state again does not notify the listener, so listeners never see
        // repeats.
        if (_currentState != state) {
            _currentState = state;
            if (this._stateListener != null) {
                _stateListener.onStateChanged(this, state, extra);
            }
        }
    }

    public abstract void setDataSource(String path);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec);

    public abstract boolean isSeekEnabled();

    public abstract void pause();

    public abstract void start();

    public abstract void stop();

    public abstract void changePlayedUrl(String streamUrl);

    public abstract void reset();

    public State getState() {
        return _currentState;
    }

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    protected int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(
                AudioManager.STREAM_MUSIC);
    }

    protected AudioManager getAudioManager() {
        if (_audioManager == null) {
            _audioManager = (AudioManager) _context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        return _audioManager;
    }

    public abstract void setVolume(float volume, boolean influenceSystemVolume);

    public abstract float getVolume();

    public enum State {
        IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETE, PAUSED
    }

    public static interface StateListener {
        public void onStateChanged(PlayerWrapper mp, State state, String extra);
    }
}
