/*
 * Exercises the shared screen behaviour through real activities backed by the content server:
 * autoplay of the live show, the TV menu item, the navigation drawer, and the error view with
 * retry. openHome builds the home screen and waits until both the live show and the client
 * features are loaded. Service requests are read afterwards through StartedServices, which returns
 * the newest started intent for an action. Screen changes are read from the activity's recorded
 * started intents.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testsupport.Await;
import com.sollavo.testsupport.StartedServices;

import contentserver.ContentServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The base screens (toolbar, drawer, error view, live show) through the real screens and the content server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private Application mApp;

    @Before
    public void startServer() {
        ContentServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
    }

    private HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the client features as well, since the TV test later compares the video's URL
        // with them.
        Await.until(() -> home.mLiveShow != null && SollavoDataStore.getInstance().getClientFeatures(false) != null);
        return home;
    }

    @Test
    public void autoplayStartsTheLiveShowOnlyWhenTheSettingIsOn() {
        // With the setting off, no play request may reach the service and nothing may be marked as
        // played.
        PlaybackDataStore.getInstance().setShouldAutoPlay(false);
        openHome();
        // StartedServices.last returns null when no service intent with that action was started.
        assertNull(StartedServices.last(mApp, PlaybackService.ACTION_PLAY));
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());

        PlaybackDataStore.getInstance().setShouldAutoPlay(true);
        // The second home screen opens in the same test and application; last picks the newest
        // play request, the one this screen sent.
        HomeActivity home = openHome();
        Intent play = StartedServices.last(mApp, PlaybackService.ACTION_PLAY);
        assertTrue(play.getStringExtra(PlaybackService.STREAM_URL_KEY).endsWith("/audio/live.aac"));
        assertEquals(home.mLiveShow, PlaybackDataStore.getInstance().getPlayedShow());
        // The mini player shows the live show.
        assertEquals(home.mLiveShow.getName(), ((TextView) home.findViewById(R.id.base_mini_player_name)).getText().toString());
    }

    @Test
    public void tvMenuItemStopsTheAudioAndOpensTheTvScreen() {
        HomeActivity home = openHome();
        // Marks the live show as played, so the cleared value asserted below proves the menu item
        // stopped it.
        PlaybackDataStore.getInstance().setPlayedShow(home.mLiveShow);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.base_toolbar);
        // Waits until the toolbar menu holds the TV item before triggering it.
        Await.until(() -> toolbar.getMenu().findItem(R.id.action_tv) != null);

        toolbar.getMenu().performIdentifierAction(R.id.action_tv, 0);

        // Stopping shows up twice: as an ACTION_STOP service intent and as a cleared played show.
        assertNotNull(StartedServices.last(mApp, PlaybackService.ACTION_STOP));
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());
        Intent tv = shadowOf(home).getNextStartedActivity();
        assertEquals(KissTVActivity.class.getName(), tv.getComponent().getClassName());
        // Builds the TV screen from the recorded intent, to check that its video view gets the
        // client features' TV URL and is started.
        KissTVActivity tvScreen = Robolectric.buildActivity(KissTVActivity.class, tv).setup().get();
        ShadowVideoView video = shadowOf((VideoView) tvScreen.findViewById(R.id.tv_video_view));
        assertEquals(SollavoDataStore.getInstance().getClientFeatures().getTVURL(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void drawerOpensNewsFeedAndSchedule() {
        HomeActivity home = openHome();
        ListView pages = (ListView) home.findViewById(R.id.drawer_list);
        // Five drawer pages are expected; the asserts below use 0 as home, 1 as News and 2 as the
        // schedule.
        Await.until(() -> pages.getAdapter().getCount() == 5);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);

        // The toolbar's home button opens the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);
        // No frames are drawn here: the slide is settled as drawing would, frame by frame.
        for (int frame = 0; frame < 60 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll advances the drawer's slide one step; the loop stops as soon as the
            // drawer is open, after at most 60 frames (960 ms of looper time).
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // On the home screen, the first page is the activated one.
        assertTrue(page(pages, 0).isActivated());
        assertEquals("News", page(pages, 1).getText().toString());

        Intent news = click(home, pages, 1);
        assertEquals(NewsFeedActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("main", news.getStringExtra("source"));
        Intent schedule = click(home, pages, 2);
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());

        // The news feed shows the page's title and marks its own page.
        NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class, news).setup().get();
        assertEquals("News", feed.getSupportActionBar().getTitle().toString());
        ListView feedPages = (ListView) feed.findViewById(R.id.drawer_list);
        // Each screen marks its own page: the news feed activates page 1, not page 0.
        assertTrue(page(feedPages, 1).isActivated());
        assertFalse(page(feedPages, 0).isActivated());
    }

    private static TextView page(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading the list's children, so the row
        // exists whether or not the list has laid out.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private static Intent click(HomeActivity home, ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(page(list, position), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void failedFetchShowsTheErrorViewAndRetryAsksAgain() {
        // A source with no data on the server, so the fetch fails.
        Intent intent = new Intent(mApp, NewsFeedActivity.class).putExtra("source", "missing");
        NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class, intent).setup().get();
        View error = feed.findViewById(R.id.base_error_container);
        Await.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(mApp.getString(R.string.connection_error_message),
                ((TextView) feed.findViewById(R.id.base_error_text)).getText().toString());
        // While the error shows, the list's refresh container is hidden.
        assertEquals(View.GONE, feed.findViewById(R.id.newsFeedListViewRefresh).getVisibility());

        feed.findViewById(R.id.base_retry_button).performClick();
        // The retry click hides the error at once, before any response comes back.
        assertEquals(View.GONE, error.getVisibility());
        // Only the new request's failure brings the error back.
        Await.until(() -> error.getVisibility() == View.VISIBLE);
    }
}
