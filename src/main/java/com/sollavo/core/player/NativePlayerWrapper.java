/*
 * Wraps an Android MediaPlayer behind the PlayerWrapper state machine, so callers drive playback
 * through states such as IDLE, INITIALIZED, PREPARING and STARTED instead of calling the player
 * directly. setDataSource() stores the path, prepareAsync() registers the listener set and starts
 * an asynchronous prepare, and the prepared callback starts playback at once. When the resolver
 * path is used, prepareAsync() hands the URI to a RedirectResolver, and OnFinished() later loads
 * the resolved address. Each public method checks _currentState before touching the player and
 * quietly does nothing in a state it does not accept. seekTo() is the exception and throws.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.RedirectResolver;

import java.io.IOException;
import java.util.EnumSet;

public class NativePlayerWrapper extends PlayerWrapper implements
        RedirectResolver.OnRedirectHandler {

    /**
     * Created lazily by getPlayer(). Set back to null by release(), so the next getPlayer() call
     * builds a new player.
     */
    private MediaPlayer _player;
    private RedirectResolver _resolver;
    /**
     * Keeps the path exactly as the caller gave it. getDataSource() returns it, and OnFinished()
     * falls back to it when no final URI is resolved.
     */
    private String _initialPath;
    /**
     * Set to false by an info event that reports the media is not seekable. It returns to true
     * only in reset().
     */
    private boolean _seekable;
    private float _currentVolume;

    private boolean _useResolver;

    private static final float GRANULARITY = 100.0f;

    /**
     * Called to indicate that @a mediaplayer has prepared itself and is ready
     * to commence playback.
     *
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            Logger.logD("on prepared");

            setState(State.PREPARED);
            _wrapper.onPrepared(mp);
            _player.start();
            _wrapper.setState(State.STARTED);
        }
    };

    /**
     * Called to indicate that the playback of the current data source has
     * completed.
     *
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Logger.logD("on completion");
            _wrapper.onCompletion(mp);

            _wrapper.setState(State.PLAYBACK_COMPLETE);
        }
    };

    /**
     * Called to update status in buffering a media stream received through
     * progressive HTTP download.
     *
     */

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Logger.logD("on buffering update");
            _wrapper.onBufferingUpdate(mp, percent);
        }
    };

    /**
     * Called to indicate an error.
     *
     */

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {

            Logger.logE(String.format("Native player failed [%d]:[%d]", what, extra));
            // The listener receives the extra string. It is "silent" only for the code
            // combinations tested below and null for every other error.
            String stateExtra = null;
            if (what == 1 && extra == -38 || what == -38) {
                stateExtra = "silent";
            }

            _wrapper.onError(mp, what, extra);

            _wrapper.setState(State.ERROR, stateExtra);

            // Returning true marks the error as handled, so the player does not also send a
            // completion event for it.
            return true;
        }
    };

    /**
     * Called to indicate an info or a warning.
     *
     */

    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.logD(String.format("on info, what: [%d], extra: [%d]", what, extra));
            return _wrapper.onInfo(mp, what, extra);
        }
    };

    public void setDataSource(String path) {
        // Ignored in any state other than IDLE. If setting the source throws, the state stays IDLE
        // because the setState call is skipped.
        if (_currentState == State.IDLE) {
            try {

                // Save original path
                _initialPath = path;

                if (!_useResolver) {
                    getPlayer().setDataSource(path);
                }

                setState(State.INITIALIZED);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getDataSource() {
        return _initialPath;
    }

    public void prepareAsync() {
        Logger.logD("prepareAsync()");

        // Accepts only INITIALIZED or STOPPED. registerListeners(getPlayer()) also makes sure
        // _player is non-null before the direct _player call below.
        if (EnumSet.of(
                State.INITIALIZED,
                State.STOPPED).contains(_currentState)) {

            registerListeners(getPlayer());

            setState(State.PREPARING);

            if (_useResolver) {

                // The resolver runs on its own and calls back OnFinished(), which sets the source
                // and prepares. Playback then continues through the prepared listener.
                _resolver = new RedirectResolver(Uri.parse(_initialPath));
                _resolver.setOnRedirectHandler(this);
                _resolver.start();

            } else {
                _player.prepareAsync();
            }
        }

    }

    public boolean isPlaying() {
        Logger.logD("isPlaying()");
        // Returns false when no player exists or the wrapper is in ERROR, without asking the
        // player.
        return _player != null && _currentState != State.ERROR ? _player
                .isPlaying() : false;
    }

    public void seekTo(int msec) {
        Logger.logD("seekTo()");
        // Unlike setPosition(), a call in an unsupported state throws here instead of being
        // ignored.
        if (EnumSet.of(State.PREPARED,
                State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        } else {
            throw new RuntimeException();
        }
    }

    public boolean isSeekEnabled() {
        return _seekable;
    }

    public void pause() {
        Logger.logD("pause()");
        // Pausing while already PAUSED is accepted and calls pause() on the player again.
        if (EnumSet.of(State.STARTED,
                State.PAUSED).contains(_currentState)) {
            _player.pause();
            setState(State.PAUSED);
        }
    }

    public void start() {
        Logger.logD("start()");
        if (EnumSet.of(State.PREPARED,
                State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            // Listeners are registered again so that the player in use reports to this wrapper.
            registerListeners(getPlayer());
            getPlayer().start();
            setState(State.STARTED);
        }

    }

    public void stop() {
        Logger.logD("stop()");
        if (EnumSet.of(State.PREPARED,
                State.STARTED,
                State.STOPPED,
                State.PAUSED,
                State.PLAYBACK_COMPLETE,
                State.PREPARING).contains(_currentState)) {

            // PREPARING is accepted so that an asynchronous prepare still in progress can be
            // abandoned, and a resolver still running is cancelled so it cannot prepare later.
            _player.stop();
            if (_resolver != null) {
                _resolver.cancel();
            }

            // The resolver's cancel() is assumed to stop any later OnFinished() call from
            // preparing the player.
            setState(State.STOPPED);
        }
    }

    /**
     * Swaps the stream on the fly. The old player is stopped and released, so getPlayer() builds a
     * new one with wake mode set and volume reset to 1. The new player is then given the URL, the
     * listeners and an async prepare. Any failure sets ERROR.
     */
    public void changePlayedUrl(String streamUrl) {
        _initialPath = streamUrl;
        getPlayer().stop();
        release();

        try {
            getPlayer().setDataSource(streamUrl);
            registerListeners(getPlayer());
            getPlayer().prepareAsync();
            // The fresh player is not prepared yet, so calls that need a prepared one do nothing
            // until it is.
            setState(State.PREPARING);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            setState(State.ERROR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setState(State.ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            setState(State.ERROR);
        }
    }

    public void reset() {
        // Seekability is restored even when the wrapper is already IDLE and nothing else changes.
        _seekable = true;
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();

            setState(State.IDLE);
        }
    }

    public void release() {
        // Listeners are removed first, so late callbacks from the old player no longer reach this
        // wrapper.
        unregisterListeners(_player);
        final MediaPlayer playerToRelease = _player;
        // The release call runs on a separate thread so that the caller does not wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (playerToRelease != null) {
                    playerToRelease.release();
                }
            }
        });
        thread.start();
        // Cleared at once, without waiting for the thread, so later calls see no player. The state
        // is not changed here.
        _player = null;

        if (_resolver != null) {
            _resolver.cancel();
        }
        Logger.logD("release()");
    }

    /**
     * Unlike seekTo(), this accepts STOPPED, does nothing without a player, and only logs an
     * exception from the player.
     */
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: "+position+" player="+_player+" _currentState="+_currentState);
        if ((_player != null) && (EnumSet.of(
                State.PREPARED, State.STARTED,
                State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE)
                .contains(_currentState))) {
            try {
                _player.seekTo(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    public int getPosition() {
        if ((_player != null)
                && (EnumSet.of(
                State.PREPARED, State.STARTED,
                State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE)
                .contains(_currentState))) {
            int duration = getDuration();
            // After completion the full duration is reported as the position. For example, with a
            // 180000 ms track, 180000 is returned rather than whatever the player reports.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            try {
                return _player.getCurrentPosition();
            } catch (Exception ex) {
            }
        }
        // -1 means no position is available: there is no player, the state is unsupported, or the
        // player threw.
        return -1;
    }

    public int getDuration() {
        if ((_player != null)
                && (EnumSet.of(
                State.PREPARED, State.STARTED,
                State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE)
                .contains(_currentState))) {
            try {
                return _player.getDuration();
            } catch (Exception ex) {
            }
        }
        return -1;
    }

    public NativePlayerWrapper(Context context) {
        super(context);

        registerListeners(getPlayer());
    }

    /**
     * Empty hooks that the listeners call. They are kept as overridable points for subclasses.
     */
    public void onPrepared(MediaPlayer mp) {
    }

    public void onCompletion(MediaPlayer mp) {
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // A non-seekable report stays in force until reset(). The false return marks the info as
        // not handled here.
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            _seekable = false;
        }

        return false;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("NativePlayer setVolume volume=" + volume);
        // The same level goes to both channels and is kept for getVolume(). Without a player, as
        // after reset() or release(), there is nothing to set.
        if (_player != null) {
            _player.setVolume(volume, volume);
            _currentVolume = volume;
        }
    }

    @Override
    public float getVolume() {
       // Returns the last level set, or 1 after getPlayer() creates a player.
       return  _currentVolume;
    }

    /**
     * Listeners call back through this reference. It is set by the field initializer before the
     * constructor registers any listener.
     */
    private NativePlayerWrapper _wrapper = this;

    private void registerListeners(final MediaPlayer player) {
        player.setOnPreparedListener(mOnPreparedListener);
        player.setOnCompletionListener(mOnCompletionListener);
        player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        player.setOnErrorListener(mOnErrorListener);
        player.setOnInfoListener(mOnInfoListener);
    }

    private void unregisterListeners(final MediaPlayer player) {
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
        }
    }

    private MediaPlayer getPlayer() {
        if (_player == null) {
            // The partial wake lock keeps the CPU running during playback. Volume is reset to 1 so
            // getVolume() matches a new player.
            _player = new MediaPlayer();
            _player.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
            _currentVolume = 1;
        }
        return _player;
    }

    @Override
    public void OnRedirect(Uri fromURI, Uri toURI, int count) {
    }

    @Override
    public void OnFinished(Uri finalURI) {
        try {
            // A null final URI means the stored original path is played.
            final String streamPath = finalURI == null ? _initialPath
                    : finalURI.toString();

            // After stop() the player still holds the earlier source, so it is reset to take the
            // new one. If this fails, the error is logged and the state becomes ERROR.
            getPlayer().reset();
            getPlayer().setDataSource(streamPath);

            getPlayer().prepareAsync();
        } catch (IOException e) {
            Logger.logE("Failed to set data source to MediaPlayer", e);
            setState(State.ERROR);
        }
    }

    @Override
    public boolean shouldFollow(Uri targetURI) {
        // Every redirect target is followed.
        return true;
    }
}
