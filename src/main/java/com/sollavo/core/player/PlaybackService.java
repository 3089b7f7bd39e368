/*
 * Runs audio playback as an Android service that is driven by start intents. onStartCommand turns
 * each intent, including media-button key events, into a play, pause, resume, stop, volume or mute
 * action. play() picks a PlayerWrapper subtype with getWrapperClass, then either prepares a new
 * data source or restarts the paused one, and requests audio focus. The wrapper reports back
 * through onStateChanged, which hands over from preroll to content, holds or releases the Wi-Fi
 * lock, schedules reconnects and the pause-stop timer on a single-thread executor, broadcasts the
 * state and chains the next podcast. Two main-thread Handler loops poll once per second: one
 * samples volume, and one watches connectivity, replaying content when the network returns and
 * giving up after about 60 offline ticks.
 */
package com.sollavo.core.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * onBind returns null, so callers drive the service through start intents, or reach it through the
 * static instance while it is alive.
 */
public class PlaybackService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PlayerWrapper.StateListener
{

    /**
     * Intent actions handled by onStartCommand; parseMediaIntent maps media-button key events onto
     * PLAY, RESUME, PAUSE or STOP.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";

    /**
     * Extras on outgoing broadcasts: the state broadcast carries the PlaybackState enum and the
     * wrapper's extra string. VOLUME_KEY also carries the float in ACTION_VOLUME_SET intents and
     * in volume broadcasts.
     */
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    public static final String VOLUME_KEY = "VOLUME_KEY";

    /**
     * Extras read by parseIntent on ACTION_PLAY; stream and preroll types travel as the int value
     * of StreamingConsts.StreamType and are turned back into the enum with parse.
     */
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";

    /**
     * Actions of the broadcasts sent by onStateChanged and notifyVolume.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";

    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR;
        /**
         * Collapses the wrapper's finer states for the UI. Any state not listed, such as PREPARED,
         * IDLE, PAUSED or PLAYBACK_COMPLETE, reads as PAUSED.
         */
        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING: return LOADING;
                case STARTED: return PLAYING;
                case STOPPED: return INITIAL;
                case ERROR: return ERROR;
                default: return PAUSED;
            }
        }
    }

    // Auto-reconnections
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 3;

    // Base delay between reconnect attempts, multiplied by the attempt number.
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3; // in SECONDS

    /**
     * Assigned in onCreate and cleared in onDestroy.
     */
    private static PlaybackService instance;
    private static final Object LOG_REQUEST_TAG = "PlaybackService: ";
    private final static String TAG = PlaybackService.class.getSimpleName();

    /**
     * Set when a CAN_DUCK focus loss lowered the volume. The next focus gain restores
     * previousAudioVolume and clears it, and requestAudioFocus also clears it.
     */
    private boolean audioDidDuck;
    /**
     * True only after a transient focus loss paused playback. It lets AUDIOFOCUS_GAIN resume, and
     * makes stop() keep the wrapper and the focus; play() clears it.
     */
    private boolean isAudioFocusLost;
    private PlayerWrapper playerWrapper;
    /**
     * Both handlers are built while the service is constructed, so their loops run on the main
     * thread, the same thread as the intent and state callbacks.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();
    private WifiManager.WifiLock wifiLock;
    /**
     * Volume saved by mute and restored by unmute or after ducking.
     */
    private float previousAudioVolume;
    /**
     * While true, onAudioFocusChange ignores every focus change; only ACTION_MUTE sets it, and
     * unmute clears it.
     */
    private boolean isMuteSticky;
    /**
     * Holds one thread, so reconnect and stop timers never run at once. Each task posts its real
     * work back to the main looper.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledReconnect;
    private ScheduledFuture scheduledStop;
    /**
     * Reset by parseIntent and on PREPARED or STARTED; shouldAutoReconnect stops at
     * MAXIMUM_RECONNECT_ATTEMPTS.
     */
    private int autoReconnectAttemptCount;
    /**
     * Set by the internet monitor while offline; the next online tick replays the content stream
     * and clears it.
     */
    private boolean doReconnect = false;
    /**
     * Counts offline monitor ticks, about one per second. Reaching MAXIMUM_RECONNECT_TIMER while a
     * reconnect is pending stops playback.
     */
    private int stopReconnectTimer = 0;
    private static final int MAXIMUM_RECONNECT_TIMER = 60;
    /**
     * Gate of the internet monitor loop; clearing it ends the loop at its next tick.
     */
    private boolean shouldMonitoring;


    // These current* parameters are based off the last 'play()' and reflect the values that were
    // passed in; while the 'content*' parameters show instead, the last _actual_ show playback url
    // (a.k.a. "main url") that was passed in.
    private String currentStreamUrl;
    private StreamingConsts.StreamType currentStreamUrlType;
    /**
     * Read by the headset button to choose PLAY, and by sendOnPlayRequest to skip the preroll
     * request when resuming.
     */
    private boolean isPaused;

    /**
     * Kept when a later intent brings a null or empty URL, so resume and reconnect still have a
     * target.
     */
    private String contentStreamUrl;
    private StreamingConsts.StreamType contentStreamType;

    /**
     * True by default. It selects StreamerPlayerWrapper for non-HLS content, allows
     * auto-reconnect, arms the stop timer on pause, and forces a fresh prepare in play().
     */
    private boolean isContinuous;
    /**
     * isPlayingPreroll compares this with currentStreamUrl, so whatever URL is stored here decides
     * whether the current stream counts as the preroll.
     */
    private String prerollUrl;
    private StreamingConsts.StreamType prerollUrlType;
    /**
     * Key used to look up the podcast posts when choosing the next show after a completion.
     */
    private String source;
    /**
     * Set only when the content stream, not the preroll, reaches PREPARED or STARTED;
     * shouldAutoReconnect requires it.
     */
    private boolean hadAnySuccess;

    /** @see AdsManager#getAdTimeInterval() **/
    private long mLastPrerollRequestTime;

    /** @see MediaSessionUtils **/
    private MediaSessionUtils mMediaSessionUtils;

    /**
     * Connected once in onCreate and reconnected by sendOnPlayRequest when needed; only used to
     * read the last known location.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Loop flag of primaryVolumeUpdater.
     */
    private boolean sampleVolume;

    /**
     * Last sampled player volume. It starts at 0, so the first sample of a non-zero volume is
     * broadcast.
     */
    private float monitoredVolume;
    private static final int VOLUME_MONITOR_RATE_MS = 1000;

    /**
     * Last seen system music-stream volume; primaryVolumeUpdater reports the difference from it.
     */
    private int currentAudioStreamVolume;


    /**
     * Sets up the media session, the volume baseline, audio focus support, the executor and
     * default content settings, then starts the location client.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_REQUEST_TAG + "onCreate");

        mMediaSessionUtils = new MediaSessionUtils(this);

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Baseline for primaryVolumeUpdater, so only changes made after creation are reported.
        currentAudioStreamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        instance = this;
        CompatFroyo.createAudioFocus();
        // Must exist before any pause or error, since updateStopTimer and attemptReconnect
        // schedule on it.
        executor = Executors.newScheduledThreadPool(1);

        // Defaults used until an intent sets them: continuous AAC content, which maps to
        // StreamerPlayerWrapper.
        isContinuous = true;
        contentStreamType = StreamingConsts.StreamType.AAC;

        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        // Connecting early lets onConnected store a location before the first play event is sent.
        buildGoogleApiClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logD(LOG_REQUEST_TAG + "onBind");
        // Returning null means the service cannot be bound; clients use start intents.
        return null;
    }

    /**
     * Dispatches one start intent and always returns START_NOT_STICKY, so the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent fails here, and a null action fails at the string switch below; both
            // are NullPointerExceptions, which the catch turns into stopSelf().
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand action: "+action);

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // Unhandled keys yield "", which matches no case, so the intent is ignored.
                action = parseMediaIntent(intent);
            }

            switch (action) {
                case ACTION_PLAY:
                    parseIntent(intent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance()
                            .getPlayedShow());
                    // prerollUrl has just been replaced by parseIntent, so this checks the preroll
                    // carried by this intent only.
                    boolean hasPreroll = prerollUrl != null;
                    if (hasPreroll) play(prerollUrl, prerollUrlType);

                    // Fresh play starts a new offline allowance for the internet monitor.
                    stopReconnectTimer = 0;
                    // Content follows the intent's own preroll when it ends (see onStateChanged),
                    // so only the play event is sent.
                    if (hasPreroll) new OnPlayRequest().send(); else sendOnPlayRequest(true);
                    Logger.logE("ERROR: onStartCommand with ACTION_PALY doReconnect = " + doReconnect);
                    // Clears any pending network replay, so the monitor does not restart content
                    // over what was just started.
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;
                case ACTION_PAUSE:
                    // pause() does nothing unless the wrapper is playing.
                    pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    // The monitor loop exits at its next tick, so network loss while paused does
                    // not restart playback.
                    shouldMonitoring = false;
                    break;
                case ACTION_RESUME:
                    // If the preroll was current, it restarts the preroll; otherwise
                    // sendOnPlayRequest(false) plays content at once without asking for a preroll.
                    if (isPlayingPreroll()) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_VOLUME_SET:
                    // Defaults to -1, and only positive values are applied, so neither a missing
                    // extra nor 0 changes the volume.
                    float targetVolume = intent.getFloatExtra(VOLUME_KEY, -1);
                    if (targetVolume > 0)
                        setVolume(targetVolume, true);
                    break;
                case ACTION_MUTE:
                    // Sticky mute at a near-silent volume, which also makes audio focus changes
                    // ignored until ACTION_UNMUTE.
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;
            }
        } catch (NullPointerException e) {
            Logger.logE(LOG_REQUEST_TAG + "onStartCommand - null pointer exception");
            e.printStackTrace();
            stopSelf();
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Tears down in order: the volume loop stops, stop() releases the player, shutdownNow cancels
     * pending reconnect and stop timers, then the static instance is cleared.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");

        stopVolumeMonitoring();
        stop();
        executor.shutdownNow();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mMediaSessionUtils.onDestroy();
        instance = null;
        super.onDestroy();
    }



    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Runs once the location client connects and stores the last known location.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Parses an intent that may be dispatched by the Media Button Receiver or CC message.
     *
     * @param intent The incoming intent.
     * @return The matching playback action, or an empty string if the key event is not handled.
     */
    private String parseMediaIntent(final Intent intent) {


        // A missing key event yields -1, which is not ACTION_DOWN, so "" is returned.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyAction = event != null ? event.getAction() : -1;
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(keyAction));
        // Only key-down events act, so the matching key-up of the same press does not fire the
        // action twice.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));
            switch (keyCode) {
                // The headset button only plays when paused; while playing it returns "".
                // ACTION_PLAY re-runs parseIntent on this intent, which has no extras. The content
                // URL, type and continuity are therefore kept, while source and prerollUrl become
                // null.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if( isPaused ) {
                        return ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return ACTION_RESUME;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return ACTION_STOP;
            }
        }
        return "";
    }

    /**
     * Builds the location client with this service as both callbacks and starts connecting;
     * onConnected then stores the location.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Starts or resumes the given URL. A null URL does nothing at all.
     */
    public void play(String streamUrl, StreamingConsts.StreamType streamType) {
        // Clears the transient-loss flag, so a later stop() releases the wrapper and focus again.
        isAudioFocusLost = false;

        if (streamUrl != null) {
            // Read before currentStreamUrl is overwritten, so it tells whether the previous stream
            // was the preroll.
            boolean wasPreroll = isPlayingPreroll();

            currentStreamUrl = streamUrl;
            currentStreamUrlType = streamType;

            // May swap wrapper classes. getWrapperClass now sees the new currentStreamUrl through
            // isPlayingPreroll.
            PlayerWrapper playerWrapper = getPlayerWrapper();
            // Exact class check, so only StreamerPlayerWrapper gets the stream type.
            if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                StreamerPlayerWrapper streamerPlayerWrapper = (StreamerPlayerWrapper) playerWrapper;
                streamerPlayerWrapper.setStreamType(streamType);
            }

            // && binds tighter, so a fresh prepare happens for continuous streams not just after a
            // preroll, for a different URL, or for any state other than PAUSED. For example, a
            // paused non-continuous podcast on the same URL calls start() and resumes in place,
            // while a paused continuous stream is reloaded.
            if (isContinuous && !wasPreroll || !streamUrl.equals(playerWrapper.getDataSource()) || playerWrapper.getState() != PlayerWrapper.State.PAUSED) {
                playerWrapper.reset();
                playerWrapper.setDataSource(streamUrl);
                playerWrapper.prepareAsync();
            } else {
                playerWrapper.start();
            }


            Log.d(TAG, "Play called for [" + playerWrapper + "]");

            // Focus is requested on every play, which also clears audioDidDuck.
            requestAudioFocus();

            isPaused = false;

            mMediaSessionUtils.onPlay();
        }
    }


    /**
     * Switches the content and preroll settings to a new show and sends a play event. It then
     * hands only the content URL to the current wrapper; it does not call play() itself.
     */
    public void changePlayedParams(String streamUrl, StreamingConsts.StreamType streamType,
                                   String prerollUrl, StreamingConsts.StreamType prerollUrlType,
                                   boolean isContinuous) {

        // A null or empty URL keeps the previous content URL, though it is still passed to
        // changePlayedUrl below.
        if (streamUrl != null && streamUrl.length() > 0) {
            this.contentStreamUrl = streamUrl;
        }

        this.isContinuous = isContinuous;
        this.contentStreamType = streamType;
        this.prerollUrl = prerollUrl;
        this.prerollUrlType = prerollUrlType;

        OnPlayRequest request = new OnPlayRequest();
        request.send();

        PlayerWrapper playerWrapper = getPlayerWrapper();
        playerWrapper.changePlayedUrl(streamUrl);
    }

    /**
     * Sends the play event and decides whether content starts now or waits for a preroll answer.
     */
    private void sendOnPlayRequest(boolean withPreroll) {
        // Makes sure a location is stored, or at least being fetched, before the request goes out.
        if (!mGoogleApiClient.isConnected()) {
            if (!mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();
        } else {
            setCurrentLocation();
        }


        final long now = System.currentTimeMillis();
        final long restTime = AdsManager.getAdTimeInterval();

        OnPlayRequest request = new OnPlayRequest();
        // Content starts at once when no preroll is wanted, when the last preroll request is
        // within the ad interval, or when resuming from pause. With an interval of 300000 and a
        // last request 120000 ms ago, content plays at once; otherwise mOnPlayHandler decides
        // after the response.
        if (!withPreroll || (now - mLastPrerollRequestTime) <= restTime || isPaused)
        {
            play(contentStreamUrl, contentStreamType);
        } else
        {
            request.setHandler(mOnPlayHandler);
            // The time is recorded when the preroll is requested, not when it plays, so the
            // interval counts from the request.
            mLastPrerollRequestTime = now;
        }
        // Sent in both cases; only the second one has a handler, so only then does the response
        // drive playback.
        request.send();
    }

    // onPlay callback
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
                // A null model means no preroll, and the content plays.
                PrerollModel preroll = (PrerollModel) model;
                prerollUrl = preroll != null ? preroll.getAudioUrl() : null;
                prerollUrlType = preroll != null ? preroll.getAudioType() : null;

                if( !TextUtils.isEmpty(prerollUrl)) {
                    // Storing the URL in prerollUrl makes isPlayingPreroll true, so onStateChanged
                    // moves on to content when the preroll completes or fails.
                    play(prerollUrl, prerollUrlType);
                } else {
                    play(contentStreamUrl, contentStreamType);
                }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            // A failed request still plays the content, so playback never waits on the ad server.
            play(contentStreamUrl, contentStreamType);
        }
    };

    /**
     * Only reads a location when the client is connected; the last location may be null and is
     * stored as is.
     */
    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Utils.setCurrentLocation(location);
        }
    }

    /**
     * Only a playing wrapper is paused; otherwise isPaused and the media session are left
     * unchanged.
     */
    public void pause() {
        Log.d(TAG, "pause");
        if (isPlaying()) {
            unlockWifi();
            getPlayerWrapper().pause();
            isPaused = true;

            mMediaSessionUtils.onPause();
        }
    }

    /**
     * Does nothing when no wrapper exists.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (playerWrapper != null) {
            isPaused = false;
            unlockWifi();

            shouldMonitoring = false;
            getPlayerWrapper().stop();
            // After a transient focus loss the wrapper and focus are kept, so AUDIOFOCUS_GAIN can
            // play again. For example, the 30 s stop timer firing during a phone call stops the
            // wrapper but keeps it.
            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }

            mMediaSessionUtils.onStop();
        }
    }

    /**
     * Drops the wrapper so the next getPlayerWrapper builds a new one.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            // Detached first, so this service no longer receives the wrapper's state changes.
            playerWrapper.setStateListener(null);
            // The wrapper is dropped, so it is released, which also ends its threads.
            playerWrapper.release();
            // The volume loop belongs to a live wrapper and is restarted when the next one is
            // created.
            stopVolumeMonitoring();
            playerWrapper = null;

        }
    }

    /**
     * @return True if the player is currently playing.
     */
    public boolean isPlaying() {
        return (playerWrapper != null) && playerWrapper.isPlaying();
    }

    /**
     * Without a wrapper the volume is not stored anywhere.
     */
    public void setVolume(float volume, boolean influenceSystemVolume) {
        if (playerWrapper != null)
            playerWrapper.setVolume(volume, influenceSystemVolume);
    }

    /**
     * Reports full volume when there is no wrapper, so mute() then saves 1.0.
     */
    public float getVolume() {
        return (playerWrapper != null) ? playerWrapper.getVolume() : 1.0f;
    }

    /**
     * Returns the wrapper matching getWrapperClass, replacing one of the wrong class. When silent,
     * it never creates one and may return null.
     */
    private PlayerWrapper getPlayerWrapper(boolean silent) {
        // Changing continuity, stream type or preroll status between plays can require the other
        // wrapper class.
        boolean isWrapperChanged = playerWrapper != null && playerWrapper.getClass() != getWrapperClass();
        if (isWrapperChanged) {
            playerWrapper.stop();
            playerWrapper.release();
            playerWrapper = null;
        }

        // getPlaybackState passes silent, so asking for the state never creates a player.
        if (playerWrapper == null && !silent) {
            if (getWrapperClass() == NativePlayerWrapper.class) {
                playerWrapper = new NativePlayerWrapper(this);
            } else {
                playerWrapper = new StreamerPlayerWrapper(this);
            }
            // Each new wrapper restarts the volume loop.
            startVolumeMonitoring();
        }

        if (playerWrapper != null) {
            // Reattached on every call, including to an existing wrapper.
            playerWrapper.setStateListener(this);
        }

        return playerWrapper;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * StreamerPlayerWrapper only for continuous non-HLS content while the preroll is not current.
     * HLS, non-continuous shows and prerolls all use NativePlayerWrapper; the next podcast chained
     * in onStateChanged is HLS and non-continuous, so it gets the native one.
     */
    private Class getWrapperClass() {
        return isContinuous && contentStreamType != StreamingConsts.StreamType.HLS && !isPlayingPreroll() ? StreamerPlayerWrapper.class : NativePlayerWrapper.class;
    }

    /**
     * Creates the lock once. It is not reference-counted, so one release undoes any number of
     * acquires.
     */
    private void lockWifi() {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }

        wifiLock.acquire();
    }

    /**
     * Safe to call repeatedly; without a lock it does nothing.
     */
    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }


    /**
     * ################################################################################
     * ##############################  BEGIN audio-focus methods  #####################
     * ##############################################################################
     */
    private AudioManager getAudioManager() {
        return ((AudioManager) this.getSystemService(AUDIO_SERVICE));
    }

    /**
     * Ducking state is reset because a new play starts at whatever volume is set.
     */
    private void requestAudioFocus() {
        Logger.logI(LOG_REQUEST_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_REQUEST_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Names the four focus codes handled by onAudioFocusChange, for the log line there.
     */
    private static String audioFocusChangeToString(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * ################################################################################
     * ##############################  END audio-focus methods  #######################
     * ##############################################################################
     */

    private void parseIntent(Intent intent) {
        // Reads a play intent into the content and preroll fields; missing extras keep the current
        // content settings but clear the preroll.
        source = intent.getStringExtra(SOURCE_KEY);

        String streamUrl = intent.getStringExtra(STREAM_URL_KEY);
        if (streamUrl != null && streamUrl.length() > 0) {
            contentStreamUrl = streamUrl;
        }

        isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);

        // The default is the current type's value, so an intent without a type keeps it.
        int streamType = intent.getIntExtra(STREAM_TYPE_KEY, contentStreamType.value);
        contentStreamType = StreamingConsts.StreamType.parse(streamType);

        // A new play request gets a fresh attempt budget and must succeed again before
        // auto-reconnect is allowed.
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        // Null when absent, so a play intent without a preroll clears the previous one.
        prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);

        // A missing type parses as UNKNOWN.
        int prerollType = intent.getIntExtra(PREROLL_TYPE_KEY, StreamingConsts.StreamType.UNKNOWN.value);
        prerollUrlType = StreamingConsts.StreamType.parse(prerollType);

        // A reconnect scheduled for the previous stream must not fire over the new one.
        cancelPendingReconnections();
    }

    /**
     * INITIAL when the service is gone or no wrapper exists.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;

        if (instance != null) {
            PlayerWrapper playerWrapper = getPlayerWrapper(true);
            if (playerWrapper != null) {
                state = PlaybackState.convert(playerWrapper.getState());
            }

            // Because we handle ERROR specially for reconnection, we have to convert it into
            // something that makes sense to the UI (LOADING)...
            if (state == PlaybackState.ERROR && scheduledReconnect != null && !scheduledReconnect.isDone()) {
                state = PlaybackState.LOADING;
            }
        }

        return state;
    }

    /**
     * Keeps the pause-stop timer in step with each reported state.
     */
    private void updateStopTimer(PlayerWrapper.State state) {
        // Pausing a continuous stream arms a single 30 s stop, and a pending timer is left as is.
        // Any other state cancels it. The timer fires on the executor thread, which posts the stop
        // to the main looper.
        if (state == PlayerWrapper.State.PAUSED && isContinuous) {
            // Only arms a new timer when none is pending, so repeated PAUSED reports do not push
            // the stop back.
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable command = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        // Posted to the main looper, so stop() runs on the same thread as every
                        // other state change.
                        new Handler(getMainLooper()).post(new Runnable() {
                            public void run() {
                                stop();
                                scheduledStop = null;
                            }
                        });
                    }
                };


                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(command, 30, TimeUnit.SECONDS);
            }
        } else {
            // cancel(false) lets an already-running task finish, but that task only posts to the
            // main thread.
            if (scheduledStop != null) {
                Logger.logD("Canceling stop timer");
                scheduledStop.cancel(false);
                scheduledStop = null;
            }
        }
    }


    /**
     * For diagnostic purposes, sample and track the current Output Volume.
     * If monitoredVolume changes, a broadcast is issued.
     */
    private void startVolumeMonitoring() {
        // Starts the sampling loop once per wrapper creation.
        sampleVolume = true;
        // One loop at a time: a tick still pending from an earlier start is dropped.
        volumeHandler.removeCallbacksAndMessages(null);
        primaryVolumeUpdater();
    }

    /**
     * Samples once per second: reports system volume changes for the played show and broadcasts
     * player volume changes.
     */
    private void primaryVolumeUpdater() {

        // stopVolumeMonitoring only clears the flag, so the loop ends when the next pending tick
        // finds it false.
        if (sampleVolume) {

            float volumeNow = getVolume();

            final AudioManager mStreamVolumeManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int currentVolume = mStreamVolumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // For example, going from 7 to 9 sends a change of +2 with the played show.
            if (currentVolume - currentAudioStreamVolume != 0) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest request = RecordEventRequest
                            .newVolumeChangedRequest(
                                    PlaybackDataStore.getInstance().getPlayedShow(), currentVolume - currentAudioStreamVolume
                            );
                    request.send();
                }
                // The baseline moves even when no show is playing, so that change is not reported
                // later.
                currentAudioStreamVolume = currentVolume;
            }

            Logger.logI("Current volume"+currentVolume);

            // Broadcast only on change, not every second.
            if ( volumeNow != monitoredVolume ) {
                notifyVolume(volumeNow);
            }

            monitoredVolume = volumeNow;

            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Runs one tick per second while shouldMonitoring is set: it tracks offline time, and replays
     * content once the network returns.
     */
    private void startInternetMonitoring() {
        // One loop at a time: a tick still pending from an earlier start is dropped.
        internetHandler.removeCallbacksAndMessages(null);
        if (!shouldMonitoring) {
            Logger.logE("Stop Internet Monitoring");
            return;
        }

        // Reached after MAXIMUM_RECONNECT_TIMER offline ticks with a replay still pending. This
        // tick still finishes below and posts one more, which then exits at the shouldMonitoring
        // check.
        if (stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
            String caption = LocaleUtils.getInstance().getString(R.string.player_error_general);
            Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
            PlaybackServiceHelper.stop(this.getApplicationContext(), !PlaybackDataStore.getInstance().isPlayedShowLive());
            this.stop();
            doReconnect = false;
            shouldMonitoring = false;

        }

        // Online: a pending replay restarts the content stream, not the preroll, and resets the
        // offline count.
        if (checkInternetConnection()) {
            if (doReconnect) {
                if (this.contentStreamUrl != null & this.contentStreamType != null) {
                    this.play(this.contentStreamUrl, this.contentStreamType);
                    Logger.logE("ERROR: Start playing in InternetMonitoring");
                    stopReconnectTimer = 0;
                } else {
                    String caption = LocaleUtils.getInstance().getString(R.string.player_error_general);
                    Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
                }
                doReconnect = false;
            }
        } else {
            // Offline: the first tick under the limit arms the replay, and every offline tick
            // counts. For example, 5 s offline leaves the count at 5; the next online tick plays
            // content and resets it. After 60 offline ticks, the next tick gives up.
            if (stopReconnectTimer < MAXIMUM_RECONNECT_TIMER & !doReconnect) {
                doReconnect = true;
            }
            stopReconnectTimer++;
        }
        // Reposted every second until shouldMonitoring is cleared.
        internetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startInternetMonitoring();
            }
        }, 1000);
    }

        /**
         * Tells receivers the player's volume changed.
         */
        private void notifyVolume(float volume) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
            intent.putExtra(VOLUME_KEY, volume);

            sendBroadcast(intent);
        }

        /**
         * Does not remove the pending tick; primaryVolumeUpdater stops reposting when it sees the
         * flag.
         */
        private void stopVolumeMonitoring() {
            sampleVolume = false;
        }

        /**
         * Positions are in milliseconds; with no wrapper, setPosition does nothing and the getters
         * return -1.
         */
        public void setPosition(int msec) {
            if (playerWrapper != null)
                playerWrapper.setPosition(msec);
        }

        public int getPosition() {
            return (playerWrapper != null) ? playerWrapper.getPosition() : -1;
        }

        public int getDuration() {
            return (playerWrapper != null) ? playerWrapper.getDuration() : -1;
        }

        /**
         * Allows a reconnect only for continuous streams that already played content, with fewer
         * than three attempts used, and on Wi-Fi unless cellular reconnects are enabled.
         */
        private boolean shouldAutoReconnect() {
            boolean hasTriedEnough = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS;

            // Do NOT auto-reconnect on non-continuous streams.
            return !hasTriedEnough && isContinuous &&

                    // This only applies if we've had a _successful_ playback.
                    hadAnySuccess && (Utils.areWeWifi() || PlaybackDataStore.getInstance()
                    .shouldAutoReconnectOverCellular());
        }

        /**
         * Cancels any pending reconnection tasks, and nulls out the internal instance variable.
         */
        private void cancelPendingReconnections() {
            // Called before scheduling a new attempt, on success, and on each new play intent.
            if (scheduledReconnect != null) {
                Logger.logW("cancelPendingReconnections: " +
                        "Canceling pending reconnect");

                scheduledReconnect.cancel(false/*mayInterruptIfRunning*/);
                scheduledReconnect = null;
            }
        }

        /**
         * Schedules a replay of the current stream with a delay that grows with each attempt.
         */
        private void attemptReconnect() {
            cancelPendingReconnections();
            // Incremented before scheduling, so attempts 1, 2 and 3 wait 3, 6 and 9 seconds.
            ++autoReconnectAttemptCount;

            Runnable command = new Runnable() {
                @Override
                public void run() {
                    Logger.logD("attemptReconnect: " +
                            "Attempting to reconnect, " +
                            "attempt number [" + autoReconnectAttemptCount + "]");


                    // play() runs on the main looper and uses currentStreamUrl, so a failed
                    // preroll or content stream is retried as is.
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            play(currentStreamUrl, currentStreamUrlType);
                        }
                    });
                }
            };

            scheduledReconnect = executor.schedule(
                    command,
                    MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount,
                    TimeUnit.SECONDS);
        }

        /**
         * Saves the current volume, then sets the new one without touching the system volume; a
         * sticky mute makes focus changes ignored.
         */
        public void mute(boolean isSticky, float volume) {
            previousAudioVolume = getVolume();

            Logger.logD(LOG_REQUEST_TAG + "mute: " +
                    "prev=" + previousAudioVolume + " " +
                    "new=" + volume);


            setVolume(volume, false);
            isMuteSticky = isSticky;

            Logger.logD(LOG_REQUEST_TAG + "mute: " +
                    (isMuteSticky ? "Sticky" : "Non-Sticky"));
        }

        /**
         * Restores the saved volume and ends any sticky mute.
         */
        public void unmute() {

            Logger.logD(LOG_REQUEST_TAG + "unmute: " +
                    "prev=" + previousAudioVolume);


            setVolume(previousAudioVolume, false);
            isMuteSticky = false;
        }

        /**
         * TextUtils.equals counts two nulls as equal, so this is also true before the first play
         * when no preroll is set.
         */
        public boolean isPlayingPreroll() {
            return TextUtils.equals(prerollUrl, currentStreamUrl);
        }

        /**
         * Central reaction to wrapper state. It retries errors, moves from preroll to content,
         * manages the Wi-Fi lock, end events, the stop timer and the broadcast, and on podcast
         * completion chains the next show.
         */
        @Override
        public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State state, String extra) {
            // The error is reported as PREPARING, so the UI shows loading instead of an error
            // while the retry is scheduled.
            if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
                onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
                attemptReconnect();
            } else {
                Log.d(TAG, "onStateChanged: " + state);

                // States where audio is not flowing.
                if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                    if (isPlayingPreroll()) {
                        if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                            // The preroll's completion or failure is reported as loading, and
                            // content play is posted to run after this callback returns.
                            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);

                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    play(contentStreamUrl, contentStreamType);
                                }
                            });
                        }
                    } else {
                        unlockWifi();

                        // IDLE and PLAYBACK_COMPLETE send no end event; the extra string and an
                        // error flag go with the rest.
                        if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                            setCurrentLocation();
                            new OnEndRequest(extra, state == PlayerWrapper.State.ERROR).send();
                        }
                    }
                } else {
                    // PREPARING, PREPARED and STARTED hold the Wi-Fi lock while streaming.
                    lockWifi();
                }

                if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
                    autoReconnectAttemptCount = 0;
                    cancelPendingReconnections();

                    // A preroll reaching PREPARED resets the attempts but does not count as
                    // content success.
                    if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                        hadAnySuccess = true;
                    }
                }

                updateStopTimer(state);

                PlaybackState playbackState = PlaybackState.convert(state);

                // Broadcast the new playback state.
                Intent intent = new Intent();
                intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
                intent.putExtra(PLAYBACK_STATE_KEY, playbackState);
                intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);
                sendBroadcast(intent);

                // When a podcast finishes, kick off the next show in the channel.
                if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
                    //We will extract post source and then prepare play list of the shows in the channel.
                    final PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
                    if (posts != null) {
                        ArrayList<PostModel> items = posts.getPosts();
                        int playedIndex = -1;

                        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                        // The played show is matched by stream URL; posts without a show are
                        // skipped.
                        for (int counter = 0; counter < items.size(); ++counter) {
                            ShowModel show = items.get(counter).getShow();

                            if (show != null && playedShow != null && show.getStreamUrl().equals(playedShow.getStreamUrl())) {
                                playedIndex = counter;
                                break;
                            }
                        }

                        // If the played show is not found, playedIndex stays -1 and the first item
                        // plays. With 5 posts and the played show at index 4, nextIndex is 5,
                        // nothing follows and the session is told of the completion.
                        int nextIndex = playedIndex + 1;
                        if (nextIndex < items.size()) {
                            //There is a next show in the channel shows list
                            ShowModel nextShow = items.get(nextIndex).getShow();
                            // A next post without a show ends the chain, and the session is told
                            // of the completion.
                            if (nextShow == null) {
                                mMediaSessionUtils.onStateChanged(state);
                                return;
                            }

                            //play the next show
                            boolean isContinuousNextShow = false;
                            StreamingConsts.StreamType streamType = StreamingConsts.StreamType.HLS;
                            PlaybackDataStore.getInstance().setPlayedShow(nextShow);
                            changePlayedParams(nextShow.getStreamUrl(), streamType, nextShow.getPrerollUrl(), nextShow.getPrerollUrlType(), isContinuousNextShow);
                        } else {
                            mMediaSessionUtils.onStateChanged(state);
                        }
                    } else {
                        mMediaSessionUtils.onStateChanged(state);
                    }
                } else {
                    mMediaSessionUtils.onStateChanged(state);
                }
            }
        }

        /**
         * Adjusts playback for focus changes unless no wrapper exists or a sticky mute is active.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.logI(LOG_REQUEST_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

            // Without a wrapper there is nothing to control, so focus is given back.
            if (playerWrapper == null) {
                abandonAudioFocus();
                Logger.logE(LOG_REQUEST_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
            } else if (isMuteSticky) {
                Logger.logE(LOG_REQUEST_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
            } else {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Only resumes playback that a transient loss paused.
                        if (isAudioFocusLost && !playerWrapper.isPlaying()) {
                            play(currentStreamUrl, currentStreamUrlType);
                        }

                        if (audioDidDuck) {
                            setVolume(previousAudioVolume, true);
                            audioDidDuck = false;
                        }
                        break; //Your app has been granted audio focus again
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Clearing the flag first makes stop() release the wrapper and give up
                        // focus.
                        if (playerWrapper.isPlaying() && !isMuteSticky) {
                            isAudioFocusLost = false;
                            stop();
                        }
                        break; //Your app has lost audio focus for a presumably long time
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (playerWrapper.isPlaying()) {
                            // Set before pause, so a stop timer armed by this pause keeps the
                            // wrapper for the later gain.
                            isAudioFocusLost = true;
                            pause();
                        }
                        break; //Your app has lost audio focus for a short time
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (playerWrapper.isPlaying()) {
                            // A non-sticky mute saves the current volume for the next gain to
                            // restore.
                            mute(false, 0.001f);
                            audioDidDuck = true;
                        }
                        break; //Your app has lost audio focus, but you can keep playing at a low volume, if you like
                }
            }
        }

}
