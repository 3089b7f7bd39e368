/*
 * Drives the home screen against the content server. Setup waits until the feed is stored, the
 * live show is known and the list's first child is the hero, then keeps the feed's tiles. The list
 * holds the hero at adapter position 0 and tile i at position i + 1; clickTile relies on this when
 * it scrolls to a tile, clicks its view holder and reads the activity Robolectric recorded as
 * started. Each test checks one part: the rendered rows, the target of each tile type, the hero's
 * click, and the song hero's fallback to the current show.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.testsupport.Await;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.view.HeroView;

import contentserver.ContentServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen with the content server's feed: the hero, the tiles and where each tile leads. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity mHome;
    private RecyclerView mList;
    /**
     * The feed's tiles in order; the tile at index i sits at list position i + 1, after the hero.
     */
    private List<TileModel> mTiles;

    @Before
    public void openHome() {
        ContentServer.ensureStarted();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mList = (RecyclerView) mHome.findViewById(R.id.recyclerView);
        // All three conditions are needed: the feed fills mTiles, the live show supplies the hero
        // title, and a laid-out hero as the first child is read directly by the tests.
        Await.until(() -> SollavoDataStore.getInstance().getFeed(null) != null && mHome.mLiveShow != null
                && mList.getChildAt(0) instanceof HeroView);
        mTiles = SollavoDataStore.getInstance().getFeed(null).getTiles();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls the tile of the type into view, clicks it and returns the screen it started. */
    private Intent clickTile(TileModel.Type type) {
        // Starts at 1 because mTiles.get(0) is at list position 1; for a STORY tile at index 2,
        // the loop stops at position 3. A type missing from the feed runs past the list's end and
        // throws.
        int position = 1;
        while (mTiles.get(position - 1).getType() != type) {
            position++;
        }
        mList.scrollToPosition(position);
        // The scroll lays the list out on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet, which
        // is why the looper is idled above.
        mList.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Each call consumes the next recorded start, so successive clickTile calls read their own
        // intents.
        return shadowOf(mHome).getNextStartedActivity();
    }

    @Test
    public void showsTheHeroAndTheTiles() {
        // One extra row for the hero, ahead of the tiles.
        assertEquals(mTiles.size() + 1, mList.getAdapter().getItemCount());
        View hero = mList.getChildAt(0);
        assertEquals(mHome.mLiveShow.getName(), text(hero, R.id.hero_title));
        assertEquals(View.VISIBLE, hero.findViewById(R.id.hero_like_view).getVisibility());

        // The live tile: the type's title, the tile's title as the subtitle.
        View live = mList.getChildAt(1);
        assertEquals("Live", text(live, R.id.home_tile_title));
        assertEquals("Listen live", text(live, R.id.home_tile_subtitle));
        assertEquals("Podcast", text(mList.getChildAt(2), R.id.home_tile_title));
    }

    @Test
    public void eachTileKindOpensItsTarget() {
        Intent story = clickTile(TileModel.Type.STORY);
        assertEquals(WebActivity.class.getName(), story.getComponent().getClassName());
        assertTrue(story.getStringExtra(WebActivity.URL_KEY).endsWith("/pages/story.html"));

        Intent collection = clickTile(TileModel.Type.PRIVVATE_COLLECTION);
        assertEquals(PodcastsActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("main", collection.getStringExtra("source"));

        // A video opens in the web screen without the YouTube app, in the embedded player with it.
        assertEquals(WebActivity.class.getName(), clickTile(TileModel.Type.VIDEO).getComponent().getClassName());
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Installing the package on the activity's package manager changes where the same video
        // tile leads on the next click.
        shadowOf(mHome.getPackageManager()).installPackage(youtube);
        assertEquals(EmbeddedVideoActivity.class.getName(), clickTile(TileModel.Type.VIDEO).getComponent().getClassName());

        // Show tiles go last: their shared-element exit holds the home layout until it resumes.
        Intent live = clickTile(TileModel.Type.STREAM);
        assertEquals(ShowDetailsActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Live radio", ((ShowModel) live.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getName());

        Intent podcast = clickTile(TileModel.Type.PODCAST);
        assertEquals(ShowDetailsActivity.class.getName(), podcast.getComponent().getClassName());
        assertEquals("The Week in Music", ((ShowModel) podcast.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getName());
    }

    @Test
    public void heroOpensItsShowWithoutPlayingIt() {
        mList.getChildAt(0).performClick();
        Intent details = shadowOf(mHome).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The default is true, so this only passes if the extra is present and false.
        assertFalse(details.getBooleanExtra(ShowDetailsActivity.AUTOPLAY, true));
    }

    @Test
    public void songHeroShowsANewCurrentShowWhileNoSongPlays() throws Exception {
        // Waits for the playing songs to load before the hero's mode is switched by hand.
        Await.until(() -> mHome.mPlayingSongs != null);
        HomeAdapter adapter = (HomeAdapter) mList.getAdapter();
        // Puts the hero in song mode with no song playing, the case in which it shows the current
        // show instead.
        adapter.setHeroType(FeedModel.HeroType.SONG);
        adapter.setPlayingSong(null);
        // Lets the adapter's change settle before the notification arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Delivers a current-show notification directly, as a fetch would; once the next frame
        // runs, the hero title must be the new show's name.
        mHome.notifiedModelFetched("CURRENT_SHOW_NOTIFICATION", new ShowModel("Evening Lounge", null, "19:00"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Evening Lounge", text(mList.getChildAt(0), R.id.hero_title));
    }
}
