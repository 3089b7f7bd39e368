/*
 * Exercises the SollavoDataStore singleton against the ContentServer started in setUp. One
 * listener records each model announced in mFetched, keyed by notification name, and each failed
 * notification in mFailed. Each test registers the listener for its notification names before
 * calling the getters. The getters are expected to return null while nothing is cached. The test
 * then waits with Await until the listener has heard, and calls the getters again to read the
 * cached results.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper.Tense;
import com.sollavo.testsupport.Await;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest {
    /**
     * Keyed by notification name, so a repeated announcement of one name replaces its entry; the
     * size check of 4 therefore counts distinct notifications.
     */
    private final Map<String, Object> mFetched = new HashMap<>();
    /**
     * A list keeps duplicates, so two failures of the same notification count as two, which the
     * resend test relies on.
     */
    private final List<String> mFailed = new ArrayList<>();
    private final DataStore.ModelsListener mListener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String notification, Object model) {
            mFetched.put(notification, model);
        }

        @Override
        public void onModelFetchFailed(String notification, Throwable error) {
            mFailed.add(notification);
        }
    };
    private SollavoDataStore mStore;

    @Before
    public void setUp() {
        // Called in every setUp, so each test class can run on its own with the server already
        // answering.
        ContentServer.ensureStarted();
        mStore = SollavoDataStore.getInstance();
    }

    @Test
    public void gettersAskTheServerAndAnnounceTheAnswers() {
        // Notification names are a constant prefix followed by the channel, e.g.
        // "FEED_REQUEST_NOTIFICATION" + "main"; registering first means the answers to the calls
        // below can reach mListener.
        mStore.registerListeners(mListener, "FEED_REQUEST_NOTIFICATIONmain", "SHOWS_NOTIFICATIONmain",
                "CURRENT_SHOW_NOTIFICATION", SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        // Nothing is cached yet, so each getter answers null here and the test expects it to ask
        // the server.
        assertNull(mStore.getFeed("main"));
        assertNull(mStore.getShows(false, "main"));
        assertNull(mStore.getCurrentShow());
        assertNull(mStore.getClientFeatures(false));

        // Four names were registered, so four distinct entries mean every answer has arrived.
        Await.until(() -> mFetched.size() == 4);
        assertTrue(mFailed.isEmpty());

        FeedModel feed = mStore.getFeed("main");
        // assertSame: once the answer is in, the getter returns the very object that was
        // announced.
        assertSame(mFetched.get("FEED_REQUEST_NOTIFICATIONmain"), feed);
        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        for (TileModel tile : feed.getTiles()) {
            // The tile id is the failure message, so a tile of unknown type is named in the
            // report.
            assertNotEquals(tile.getId(), TileModel.Type.UNKNOWN, tile.getType());
        }

        // The show on air is live, and it is the schedule's show on air.
        ShowModel onAir = mStore.getCurrentShow();
        assertTrue(onAir.isLive());
        assertEquals(Tense.ONGOING, onAir.getTense());
        assertEquals(StreamingConsts.StreamType.AAC, onAir.getStreamUrlType());
        // Keeps only the schedule's shows whose tense is ONGOING; exactly one is expected, equal
        // to onAir.
        List<ShowModel> ongoing = mStore.getShows(false, "main").getAllShows().stream()
                .filter(show -> show.getTense() == Tense.ONGOING).collect(Collectors.toList());
        assertEquals(Arrays.asList(onAir), ongoing);

        // The list comparison checks both the set of pages and their order.
        assertEquals(Arrays.asList(PageModel.Type.HOME, PageModel.Type.ACTIVITY, PageModel.Type.SCHEDULE,
                        PageModel.Type.PODCAST, PageModel.Type.VIDEOS),
                mStore.getClientFeatures().getPages().stream().map(PageModel::getType).collect(Collectors.toList()));
        assertNotNull(mStore.getClientFeatures().getWebCamURL(mStore.getCurrentStationId()));
    }

    @Test
    public void aFailureReachesTheListenerAndResendAsksAgain() {
        // "nope" is a channel the server does not serve; the name follows the same
        // prefix-plus-channel pattern.
        String notification = "NEWSFEED_POSTS_NOTIFICATIONnope";
        mStore.registerListener(mListener, notification);

        assertNull(mStore.getPosts(PostsModel.Type.NEWSFEED, "nope", false));
        Await.until(() -> mFailed.size() == 1);

        // resend asks again for the same notification, so a second failure is appended rather than
        // replacing the first.
        mStore.resend(notification);
        Await.until(() -> mFailed.size() == 2);
        assertEquals(Arrays.asList(notification, notification), mFailed);
        // No successful answer may have arrived for either attempt.
        assertTrue(mFetched.isEmpty());
    }
}
