/*
 * Opens the embedded video screen with the intent the home screen builds for a video tile, then
 * checks several things: which id the player gets from each URL form, that the screen still plays
 * after the playback service is destroyed, that a play tap with no YouTube package installed
 * throws nothing, and that an unplayable URL hands off to the web screen. Before each test, setup
 * installs a YouTube package and creates the playback service. Every test opens its screens
 * through open and reads what the player was given through playing.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedVideoActivityTest {
    private ServiceController<PlaybackService> mService;

    @Before
    public void installYouTubeAndStartService() {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        // A video tile's click stops playback through the service, so the system has created it.
        mService = Robolectric.buildService(PlaybackService.class).create();
    }

    /** Opens the screen with the intent HomeActivity builds for a video tile. */
    private EmbeddedVideoActivity open(String url) {
        // The home activity is only built, never set up: it serves purely as the context for the
        // intent factory.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        Intent intent = EmbeddedVideoActivity.getEmbeddedActivityIntent(home, url, "Clip", false, false, false);
        return Robolectric.buildActivity(EmbeddedVideoActivity.class, intent).setup().get();
    }

    /** The stand-in player shows the id it plays. */
    private static String playing(EmbeddedVideoActivity activity) {
        return ((TextView) activity.getFragmentManager().findFragmentById(R.id.youtubePlayerFragment).getView()).getText().toString();
    }

    @Test
    public void loadsTheVideoIdOrThePlaylistId() {
        EmbeddedVideoActivity video = open("https://www.youtube.com/watch?v=Wji-BZ0oCwg");
        assertEquals("Wji-BZ0oCwg", playing(video));
        assertEquals("Clip", ((TextView) video.findViewById(R.id.embeddedVideoTextView)).getText().toString());

        // When a list parameter is present, the playlist id wins over the video id, and index is
        // ignored.
        assertEquals("PLa1b2c3", playing(open("https://www.youtube.com/watch?v=Wji-BZ0oCwg&list=PLa1b2c3&index=2")));
        // A t parameter leaves the video id unchanged.
        assertEquals("Wji-BZ0oCwg", playing(open("https://www.youtube.com/watch?v=Wji-BZ0oCwg&t=30s")));
        // The short youtu.be form carries the id in the path rather than in v.
        assertEquals("Wji-BZ0oCwg", playing(open("https://youtu.be/Wji-BZ0oCwg")));
    }

    @Test
    public void videoPlaysAfterThePlaybackServiceHasGone() {
        // Destroys the service that setup created before the screen opens, so the screen has to
        // play without it.
        mService.destroy();
        assertEquals("Wji-BZ0oCwg", playing(open("https://www.youtube.com/watch?v=Wji-BZ0oCwg")));
    }

    @Test
    public void playTapWithoutAPlayerLeavesTheScreenStanding() {
        // Undoes the install from setup; the test passes as long as onPlayTapped throws nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.youtube");
        open("https://www.youtube.com/watch?v=Wji-BZ0oCwg").onPlayTapped();
    }

    @Test
    public void unplayableVideoFallsBackToWebActivity() {
        // This v value is expected to be rejected: opening it must start the web screen with the
        // same URL and finish the embedded screen.
        String url = "https://www.youtube.com/watch?v=short";
        EmbeddedVideoActivity activity = open(url);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));
        assertTrue(activity.isFinishing());
    }
}
