/*
 * Drives PlaybackService under Robolectric against the ContentServer. The service is created once
 * per test through a ServiceController. Intents that PlaybackServiceHelper starts are taken from
 * the shadow application and handed to onStartCommand by deliverStartedIntents, as the system
 * would. A receiver appends each state broadcast to mStates, and an AudioTrack listener counts the
 * bytes written. Main-looper time is advanced with idleFor so that MediaPlayer sources, each
 * MEDIA_MS long, reach their end and timed checks run. Each step is a helper call, then delivery,
 * then an Await on the recorded states or the service's flags.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.ERROR;
import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PAUSED;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testsupport.Await;
import com.bralevio.v2.rc.R;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    // What every MediaPlayer source (the server's preroll, the podcasts) lasts here.
    private static final int MEDIA_MS = 1000;

    /**
     * Every state broadcast in arrival order; last() reads the newest, so the tests check the most
     * recent state, not the whole history.
     */
    private final List<PlaybackService.PlaybackState> mStates = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state travels as a serializable extra under PLAYBACK_STATE_KEY.
            mStates.add((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
        }
    };
    private final AtomicInteger mAudioBytes = new AtomicInteger();
    private final AtomicReference<AudioFormat> mAudioFormat = new AtomicReference<>();
    /**
     * Counts the bytes written to any AudioTrack and keeps the format of the latest write, so a
     * test can tell whether live audio reached the output and in what format.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener = (track, data, format) -> {
        mAudioBytes.addAndGet(data.length);
        mAudioFormat.set(format);
    };
    private Application mApp;
    private ServiceController<PlaybackService> mController;
    private PlaybackService mService;

    @Before
    public void setUp() {
        ContentServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        // MediaInfo(duration, preparation delay): every source prepares at once and ends after
        // MEDIA_MS of looper time, which is what playOut advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        // The listener list is static, so tearDown removes this test's listener again.
        ShadowAudioTrack.addAudioDataListener(mAudioListener);
        mApp.registerReceiver(mReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        // create() runs only onCreate; started intents are not delivered on their own, hence
        // deliverStartedIntents throughout.
        mController = Robolectric.buildService(PlaybackService.class).create();
        mService = mController.get();
        // Another test may have left a PLAY as the helper's last action, after which a PLAY sends
        // a STOP first: this STOP starts each test with no PLAY before it and no played show.
        PlaybackServiceHelper.stop(mApp);
        // Draining here hands the setup STOP to the service now, so each later delivery carries
        // only the test's own intents.
        deliverStartedIntents();
    }

    @After
    public void tearDown() {
        // Runs onDestroy so the service releases its players before the next test builds a new
        // one.
        mController.destroy();
        ShadowAudioTrack.removeAudioDataListener(mAudioListener);
    }

    @Test
    public void liveShowStreamsAfterThePrerollAndFollowsHelperKeysAndMute() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // playLive is only called once features and the current show are cached; the current
        // show's name is the title the notification should carry.
        Await.until(() -> store.getClientFeatures(false) != null && store.getCurrentShow() != null);
        String title = store.getCurrentShow().getName();

        PlaybackServiceHelper.playLive(mApp);
        deliverStartedIntents();
        // The server answers the play event with a preroll, which MediaPlayer plays first.
        Await.until(() -> mService.isPlaying() && mService.isPlayingPreroll());
        // The first playOut ends the preroll; only then does the live stream write to the
        // AudioTrack.
        playOut();
        Await.until(() -> mAudioBytes.get() > 0 && last() == PLAYING && !mService.isPlayingPreroll());
        // Checks the sample rate and channel count of the last AudioTrack write.
        assertEquals(16000, mAudioFormat.get().getSampleRate());
        assertEquals(1, mAudioFormat.get().getChannelCount());
        // While playing, the notification carries the show title and one action, "Pause".
        Await.until(() -> notificationShows(title, "Pause"));
        // getActions is a bitmask, so the STOP bit is tested with a mask.
        assertTrue("a stop key reaches the session", (session().getActions() & PlaybackStateCompat.ACTION_STOP) != 0);

        // Volume 0.5, then mute gives 0.001 rather than 0, and unmute brings back the 0.5 set
        // before muting.
        mService.onStartCommand(action(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0.5f), 0, 1);
        mService.onStartCommand(action(PlaybackService.ACTION_MUTE), 0, 1);
        assertEquals(0.001f, mService.getVolume(), 0f);
        mService.onStartCommand(action(PlaybackService.ACTION_UNMUTE), 0, 1);
        assertEquals(0.5f, mService.getVolume(), 0f);

        PlaybackServiceHelper.pause(mApp);
        deliverStartedIntents();
        Await.until(() -> last() == PAUSED && notificationShows(title, "Play"));
        PlaybackServiceHelper.resume(mApp);
        deliverStartedIntents();
        Await.until(() -> last() == PLAYING);

        // Media key intents are handed to onStartCommand directly, as the system delivers an
        // ACTION_MEDIA_BUTTON.
        mService.onStartCommand(mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE), 0, 1);
        Await.until(() -> last() == PAUSED);
        // The headset hook only plays from a pause.
        mService.onStartCommand(mediaKey(KeyEvent.KEYCODE_HEADSETHOOK), 0, 1);
        Await.until(() -> last() == PLAYING);

        PlaybackServiceHelper.stop(mApp);
        deliverStartedIntents();
        // After a stop, the broadcast reads PAUSED while the helper reports INITIAL, and the
        // played show is cleared.
        Await.until(() -> last() == PAUSED);
        assertEquals(INITIAL, PlaybackServiceHelper.getPlaybackState());
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());
        assertTrue(shadowOf(mService).isForegroundStopped());
        // Snapshot, then 200 ms of real time: an unchanged count shows the streamer wrote nothing
        // after the stop.
        int written = mAudioBytes.get();
        Thread.sleep(200);
        assertEquals("nothing reaches the AudioTrack after the stop", written, mAudioBytes.get());
    }

    @Test
    public void podcastPlaysAfterThePrerollAndCompletesIntoTheNextOfItsChannel() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The channel's podcast list must be cached before its first post can be played.
        Await.until(() -> store.getPosts(PostsModel.Type.PODCASTS, "main", false) != null);
        List<PostModel> posts = store.getPosts(PostsModel.Type.PODCASTS, "main", false).getPosts();
        ShowModel first = posts.get(0).getShow();

        // As the show details screen does: play, then tell the other screens.
        PlaybackServiceHelper.play(mApp, first, "main");
        PlaybackDataStore.getInstance().setPlayedShow(first);
        deliverStartedIntents();
        Await.until(() -> mService.isPlaying() && mService.isPlayingPreroll());
        // The first playOut ends the preroll, and the second ends the first podcast, after which
        // the service moves to posts[1] and records it as the played show.
        playOut();
        Await.until(() -> mService.isPlaying() && !mService.isPlayingPreroll());

        playOut();
        Await.until(() -> mService.isPlaying() && last() == PLAYING);
        assertEquals(posts.get(1).getShow(), PlaybackDataStore.getInstance().getPlayedShow());

        PlaybackServiceHelper.stop(mApp);
        deliverStartedIntents();
        // Unlike the live stop above, which ends on PAUSED, this stop is expected to broadcast
        // INITIAL last.
        Await.until(() -> last() == INITIAL);
    }

    @Test
    public void liveStreamTheServerDoesNotHaveEndsInError() throws Exception {
        // Built by hand with a live stream path the server does not serve, so the stream fails
        // after the preroll.
        ShowModel show = new ShowModel(new JSONObject().put("name", "Gone").put("live", true)
                .put("stream", mApp.getString(R.string.server_url) + "audio/missing.aac").put("streamType", "AAC"));
        PlaybackServiceHelper.play(mApp, show);
        deliverStartedIntents();
        Await.until(() -> mService.isPlaying() && mService.isPlayingPreroll());
        playOut();
        Await.until(() -> last() == ERROR);
        assertEquals(ERROR, PlaybackServiceHelper.getPlaybackState());
        // No audio bytes at all: the error comes before any write to the AudioTrack.
        assertEquals(0, mAudioBytes.get());
    }

    @Test
    public void aSecondPlayAndAResumeKeepOneNetworkMonitorThatStopsAfterAMinuteOffline() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        Await.until(() -> store.getClientFeatures(false) != null && store.getCurrentShow() != null);
        PlaybackServiceHelper.playLive(mApp);
        deliverStartedIntents();
        Await.until(() -> mService.isPlaying() && mService.isPlayingPreroll());
        playOut();
        Await.until(() -> last() == PLAYING && !mService.isPlayingPreroll());
        // A second tap on play live: the helper stops first, and keeps the played show.
        PlaybackServiceHelper.playLive(mApp);
        deliverStartedIntents();
        // Checked right after delivery: the stop the second play sends first leaves the played
        // show in place.
        assertEquals(store.getCurrentShow(), PlaybackDataStore.getInstance().getPlayedShow());
        Await.until(() -> last() == PLAYING && mService.isPlaying());

        // A null active network makes the device look offline to the service's monitor.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // 35 s of looper time with the network gone: still playing, since the limit is a minute.
        idleSeconds(35);
        assertEquals("35 s offline is under the minute", PLAYING, PlaybackServiceHelper.getPlaybackState());

        PlaybackServiceHelper.pause(mApp);
        deliverStartedIntents();
        idleSeconds(2);
        // The monitor ended with the pause; the resume starts it again, and it counts on to the minute.
        PlaybackServiceHelper.resume(mApp);
        deliverStartedIntents();
        // 35 s before the pause plus 30 s now makes 65 s offline, past the minute; had the count
        // restarted, 30 s would stay under it.
        idleSeconds(30);
        assertEquals(INITIAL, PlaybackServiceHelper.getPlaybackState());
        // The stop after the minute shows the general player error as a toast.
        assertEquals(mApp.getString(R.string.player_error_general), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShowsOwnPrerollPlaysFirstAndTheChannelsLastShowEndsTheSession() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        Await.until(() -> store.getPosts(PostsModel.Type.PODCASTS, "main", false) != null);
        List<PostModel> posts = store.getPosts(PostsModel.Type.PODCASTS, "main", false).getPosts();
        // The channel's last show supplies the name and stream, so when it ends no next show
        // exists in the channel.
        ShowModel last = posts.get(posts.size() - 1).getShow();
        ShowModel show = new ShowModel(new JSONObject().put("name", last.getName()).put("stream", last.getStreamUrl())
                .put("streamType", "MP3").put("preroll", mApp.getString(R.string.server_url) + "audio/preroll.mp3").put("prerollType", "MP3"));

        PlaybackServiceHelper.play(mApp, show, "main");
        PlaybackDataStore.getInstance().setPlayedShow(show);
        deliverStartedIntents();
        // Asserted right after delivery, with no Await: the show carries its own preroll, so the
        // preroll starts without waiting for the server.
        assertTrue("the show's preroll plays first", mService.isPlayingPreroll());
        Await.until(() -> mService.isPlaying());
        playOut();
        Await.until(() -> mService.isPlaying() && !mService.isPlayingPreroll() && last() == PLAYING);
        playOut();
        // The second playOut ends the show itself; with nothing to follow, the broadcast ends on
        // PAUSED and the session reports STATE_NONE.
        Await.until(() -> last() == PAUSED);
        assertEquals("nothing follows, and the session hears the end", PlaybackStateCompat.STATE_NONE, session().getState());
    }

    /** Hands the intents PlaybackServiceHelper started to the service, as the system would. */
    private void deliverStartedIntents() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop stops once the queue
        // is empty.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            mService.onStartCommand(intent, 0, 1);
        }
    }

    /** Lets the MediaPlayer source that plays now reach its end. */
    private void playOut() {
        // Advancing by exactly MEDIA_MS takes the current source to its end under the media info
        // set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MEDIA_MS));
    }

    private void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What the service's media session publishes to media keys and controllers. */
    private PlaybackStateCompat session() {
        // Reads the private fields mMediaSessionUtils and mMediaSession by name, so renaming
        // either breaks this helper.
        MediaSessionCompat session = ReflectionHelpers.getField(ReflectionHelpers.getField(mService, "mMediaSessionUtils"), "mMediaSession");
        return session.getController().getPlaybackState();
    }

    private PlaybackService.PlaybackState last() {
        // null before any broadcast, so the Await conditions can compare against a state without a
        // size check.
        return mStates.isEmpty() ? null : mStates.get(mStates.size() - 1);
    }

    private Intent action(String action) {
        return new Intent(mApp, PlaybackService.class).setAction(action);
    }

    private Intent mediaKey(int keyCode) {
        // Only an ACTION_DOWN event is sent, once per call.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private boolean notificationShows(String title, String action) {
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        // Requires exactly one action; String.valueOf turns a missing title into "null", which
        // then fails the comparison instead of throwing.
        return notification != null && title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && notification.actions != null && notification.actions.length == 1
                && action.equals(String.valueOf(notification.actions[0].title));
    }
}
