package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.PlayerWrapper.State;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.testsupport.Await;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player wrappers driven as PlaybackService drives them, against the replacement content server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerWrappersTest {

    private Application mApp;
    private String mAudio;

    @Before
    public void setUp() {
        ContentServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        mAudio = mApp.getString(R.string.server_url) + "audio/";
    }

    @Test
    public void nativePlayerPreparesANewUrlAndTakesAVolumeWithoutAPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        NativePlayerWrapper wrapper = new NativePlayerWrapper(mApp);
        wrapper.setDataSource(mAudio + "preroll.mp3");
        wrapper.prepareAsync();
        Await.until(() -> wrapper.getState() == State.STARTED);

        // As a podcast that ends hands over to the next show.
        wrapper.changePlayedUrl(mAudio + "show.mp3");
        assertEquals(State.PREPARING, wrapper.getState());
        Await.until(() -> wrapper.getState() == State.STARTED);

        // As a volume change that comes while the wrapper has no player.
        wrapper.reset();
        wrapper.setVolume(0.5f, false);
    }

    @Test
    public void streamerPositionCountsFromTheOffsetEachStartBeginsAt() {
        StreamerPlayerWrapper wrapper = new StreamerPlayerWrapper(mApp);
        wrapper.setStreamType(StreamingConsts.StreamType.HLS);
        playLive(wrapper);
        wrapper.reset();
        assertEquals(0, wrapper.getPosition());

        playLive(wrapper);
        // A resume restarts the stream from the offset, here 0.
        wrapper.pause();
        assertEquals(0, wrapper.getPosition());

        wrapper.start();
        Await.until(() -> wrapper.getPosition() > 0);
        wrapper.seekTo(60000);
        assertEquals(60000, wrapper.getPosition());
        wrapper.release();
    }

    @Test
    public void streamerReportsAHostThatDoesNotResolveAndPlaysAfterIt() {
        StreamerPlayerWrapper wrapper = new StreamerPlayerWrapper(mApp);
        wrapper.setDataSource("http://stream.invalid/live.aac");
        wrapper.prepareAsync();
        Await.until(() -> wrapper.getState() == State.ERROR);

        // A pause keeps the streamer, which then starts on the stream the server has.
        wrapper.pause();
        wrapper.setDataSource(mAudio + "live.aac");
        wrapper.start();
        Await.until(() -> wrapper.getState() == State.STARTED);
        wrapper.release();
    }

    private void playLive(StreamerPlayerWrapper wrapper) {
        wrapper.setDataSource(mAudio + "live.aac");
        wrapper.prepareAsync();
        Await.until(() -> wrapper.getPosition() > 0);
    }
}
