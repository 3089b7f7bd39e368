/*
 * Shows a station's home screen as a three-column grid of tiles, with a full-width header row,
 * built from the SollavoDataStore feed for this page's source. Each resume reloads the cached
 * feed, current show and playing songs into the adapter and registers for feed and tile
 * notifications; notifiedModelFetched then applies models as they arrive and swaps the grid for an
 * error message when needed. An "exit" intent extra instead stops the playback service and
 * finishes. Live playback may start automatically once, guarded by a flag kept across saved state,
 * when a new current show arrives. Tile clicks open show details with a shared-element transition,
 * another app or its store page, a collection page, or a web or embedded video screen.
 */
package com.sollavo.v2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.decoration.HomeTilesDivider;
import com.sollavo.v2.view.HeroView;
import com.bralevio.v2.rc.R;

import org.json.JSONException;

public class HomeActivity extends DrawerBaseActivity implements HomeAdapter.OnItemClickListener {
    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Bundle key for _didCheckForAutoPlay, so a recreated activity (for example after rotation)
     * does not try autoplay a second time.
     */
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.kiss.HomeActivity.STATE_DIDCHECKFORAUTOPLAY";

    private GridLayoutManager manager;
    private HomeAdapter mAdapter;
    private View mProgressBar;
    private RecyclerView mRecyclerView;


    /**
     * Last model passed to setFeed; null means no feed has arrived yet, which notifiedModelFetched
     * and notifiedModelFetchFailed use to decide whether to show an error.
     */
    private FeedModel _feedModel;

    /**
     * Becomes true once checkForAutoPlay sees a live show while resumed, even when playback is
     * then not started; it is saved and restored with the instance state.
     */
    private boolean _didCheckForAutoPlay;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity);

        Intent intent = getIntent();
        // On the exit path none of the views or the adapter are set up, so the fields below stay
        // null.
        if (intent.getBooleanExtra("exit", false)) {
            if (PlaybackService.getInstance() != null)
                PlaybackService.getInstance().stopSelf();
            finish();
        } else {

            ClientFeaturesModel cfm = SollavoDataStore.getInstance().getClientFeatures();
            if (cfm != null)
                (new GcmRegisterUtils(this)).checkGcm(cfm.getPushRegId(), cfm.getPushSenderId());

            // Defaults to false on a fresh launch with no saved state.
            _didCheckForAutoPlay = savedInstanceState != null && savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false);

            mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            mAdapter = new HomeAdapter(this);
            mAdapter.setOnItemClickListener(this);
            manager = new GridLayoutManager(this, 3);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header positions take all three columns and other items one each, so a
                    // header followed by five tiles lays out as one full-width row, then a row of
                    // three and a row of two.
                    return mAdapter.isHeader(position) ?
                            manager.getSpanCount() : 1;
                }
            });
            mRecyclerView.setLayoutManager(manager);
            mRecyclerView.addItemDecoration(new HomeTilesDivider(this, manager.getSpanCount()));
            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only the first attached child is checked, so the effect runs only while the
                    // hero header is still on screen at the top.
                    View child = recyclerView.getChildAt(0);
                    if (child instanceof HeroView) {
                        // Parallax: the hero image moves down by half the distance the hero has
                        // scrolled up, e.g. a child top of -200 px gives a translation of +100 px.
                        ViewCompat.setTranslationY(((HeroView) child).getImageView(), -child.getTop() / 2f);
                    }
                }
            });

            mProgressBar = findViewById(R.id.loadingProgressBar);

            StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();

            //Set Actionbar Title to Station Name
            if (stationInfo != null && !TextUtils.isEmpty(stationInfo.getName())) {
                // With no station info or an empty name, the toolbar title is left as it was.
                setToolbarTitle(stationInfo.getName());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null cached feed clears the grid and shows the progress bar until the feed
        // notification arrives.
        setFeed(SollavoDataStore.getInstance().getFeed(getPageSourceValue()));
        updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        updateHeroPlayingSong(SollavoDataStore.getInstance().getPlayingSongs());

        // The feed key includes the page source so only this page's feed is delivered; onPause
        // must unregister exactly the same keys.
        SollavoDataStore.getInstance().registerListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");

        PlaybackService.PlaybackState playbackState = PlaybackServiceHelper.getPlaybackState();
        // Pushes the current state through the handler right away; in this class that handler has
        // an empty body.
        onPlaybackStateChanged(playbackState);

        // Reported both here and in onStop, so returning to this screen also records the close.
        AnalyticsHelper.reportCloseHomeTile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();

        // Inflate the menu; this adds items to the action bar if it is present.
        if (features != null && features.isKissTVEnabled()) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tv) {
            onLiveTvClick();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    protected boolean shouldShowStationDrawer() {
        return true;
    }

    /**
     * Does nothing unless client features and a TV URL are both present; playback is stopped
     * before the TV screen starts.
     */
    private void onLiveTvClick() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            String tvURL = features.getTVURL();
            if (tvURL != null) {
                PlaybackServiceHelper.stop(getApplicationContext());
                KissTVActivity.startTVActivity(this, tvURL, true, false);
            }
        }

    }

    @Override
    protected void onNewCurrentShow(ShowModel showModel) {
        super.onNewCurrentShow(showModel);
        // The super call runs first; checkForAutoPlay then reads the inherited mLiveShow.
        checkForAutoPlay();
    }

    @Override
    protected void retryMainModelRequest() {
        // Retry resends both the page feed request and the playing songs request.
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    @Override
    protected boolean showShadow() {
        return false;
    }

    /**
     * A null model clears the tiles and shows the progress bar; otherwise tiles and hero type go
     * to the adapter and the bar is hidden.
     */
    private void setFeed(FeedModel model) {
        _feedModel = model;
        if (_feedModel == null) {
            mAdapter.setFeed(null);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mAdapter.setFeed(_feedModel.getTiles());
            mAdapter.setHeroType(_feedModel.getHeroType());
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateCurrentShow(ShowModel model) {
        Log.d(TAG, "updateCurrentShow: " + (model != null ? model.getName() : null));
        // A null show is ignored, so the adapter keeps showing the previous show.
        if (model != null) {
            mAdapter.setCurrentShow(model);
        }
    }

    private void updateHeroPlayingSong(PlayingSongsModel model) {
        Log.d(TAG, "updateHeroPlayingSong");
        // The hero shows the current song only while the stream is live; in every other case it is
        // cleared.
        if (model != null && model.getIsLive()) {
            Log.d(TAG, "updateHeroPlayingSong isLive");
            mAdapter.setPlayingSong(model.getCurrentSong());
        } else {
            mAdapter.setPlayingSong(null);
        }
    }

    /**
     * Returns whether live playback was started. The first check that finds a live show while
     * resumed sets the flag; playback then needs an idle player, a stream URL, and either the
     * stored autoplay preference or the AUTOPLAY intent extra.
     */
    private boolean checkForAutoPlay() {
        boolean didAutoPlay = false;
        Log.d("BJ", "checkForAutoPlay");
        if (_didCheckForAutoPlay) {
            Log.d("BJ", "checkForAutoPlay false 1");
        } else if (mLiveShow != null && isInResumedState()) {
            _didCheckForAutoPlay = true;
            Intent intent = getIntent();
            boolean shouldAutoPlayFromIntent = intent.getBooleanExtra("com.sollavo.KissBaseActivity.AUTOPLAY", false);
            if (PlaybackServiceHelper.isIdle() && mLiveShow.getStreamUrl() != null
                    && (PlaybackDataStore.getInstance().shouldAutoPlay() || shouldAutoPlayFromIntent)) {
                PlaybackServiceHelper.playLive(this);
                didAutoPlay = true;
                Log.d("BJ", "checkForAutoPlay true");
            } else {
                Log.d("BJ", "checkForAutoPlay false 3");
            }
        } else {
            Log.d("BJ", "checkForAutoPlay false 2");
        }
        return didAutoPlay;
    }

    @Override
    protected boolean showStationSpinner() {
        return true;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void notifiedModelFetched(String notification, Object model) {
        // A null model shows the content error only while the feed or the playing songs are still
        // missing; any other notification hides the error container.
        if (model == null && (_feedModel == null || mPlayingSongs == null)) {
            showErrorMessage(getResources().getString(R.string.generic_content_error_message));
        } else {
            hideErrorContainer();
        }
        if (model != null) {
            // The feed key depends on the page source, so it is compared here rather than as a
            // switch case.
            if (("FEED_REQUEST_NOTIFICATION" + getPageSourceValue()).equals(notification)) {
                setFeed((FeedModel) model);
            } else {
                switch (notification) {
                    case "TILE_NOTIFICATION":
                        // Tile updates only redraw the grid; the tiles themselves come from the
                        // feed model.
                        mAdapter.notifyDataSetChanged();
                        break;
                    case "CURRENT_SHOW_NOTIFICATION":
                        updateCurrentShow((ShowModel) model);
                        break;
                    case "PLAYING_SONGS_NOTIFICATION":
                        updateHeroPlayingSong((PlayingSongsModel) model);
                        break;
                }
            }
        }

    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
        if (notification.equals("FEED_REQUEST_NOTIFICATION" + getPageSourceValue())) {
            // A failed feed request shows the connection error only when there are no tiles to
            // show; earlier tiles otherwise stay visible.
            if (_feedModel == null || _feedModel.getTiles().size() == 0) {
                showErrorMessage(getResources().getString(R.string.connection_error_message));
            }
        } else if (notification.equals("CURRENT_SHOW_NOTIFICATION")) {
            // Passing null leaves the adapter's show unchanged, because updateCurrentShow ignores
            // null.
            updateCurrentShow(null);
        }
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The grid and the error container are shown in turn: hiding the error reveals the grid,
        // and showErrorMessage hides it.
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
        mRecyclerView.setVisibility(View.GONE);
    }


    @Override
    public void onHeroClick(ShowModel item, View showView) {
        // Hero clicks open details with transition name "hero", autoplay off and the endless flag
        // off.
        displayShowDetails(item, showView, "hero", false, false);
    }

    @Override
    public void onTileClick(TileModel tileModel, int position, View tileView) {
        switch (tileModel.getType()) {
            case STREAM:
            case PODCAST:
            case LISTEN_AGAIN:
                // These tile types go through the tile overload of displayShowDetails, which turns
                // autoplay on.
                displayShowDetails(tileModel, tileView);
                break;
            case LAUNCH_APP:
                String packageName = tileModel.getPackageName();
                Logger.logD("LaunchApp: " + packageName);
                PackageManager pm = getPackageManager();
                // A null launch intent means the package is not installed, so its store page is
                // opened with the market scheme, falling back to the web store page when no app
                // handles that scheme.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    startActivity(intent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
                break;
            case PRIVVATE_COLLECTION:
                Intent collectionsIntent = null;
                // Only podcast and video page types open a screen; any other page type does
                // nothing on click.
                if (tileModel.getPageType() == PageModel.Type.PODCAST) {
                    collectionsIntent = new Intent(this, PodcastsActivity.class);
                } else if (tileModel.getPageType() == PageModel.Type.VIDEOS) {
                    collectionsIntent = new Intent(this, VideosActivity.class);
                }
                if (collectionsIntent != null) {
                    // Source and title extras are only added when the tile has a source; a null
                    // title falls back to getTileTitle.
                    if (tileModel.getSource() != null) {
                        collectionsIntent.putExtra(PAGE_SOURCE_KEY, tileModel.getSource());
                        String title = tileModel.getTitle();
                        if (title == null) {
                            title = tileModel.getTileTitle(this);
                        }
                        collectionsIntent.putExtra(PAGE_TITLE_KEY, title);
                    }
                    startActivity(collectionsIntent);
                }
                break;

            default:
                String url = tileModel.getClickUrl();
                // Tiles without a click URL do nothing and report no analytics.
                if (!TextUtils.isEmpty(url)) {
                    String title = tileModel.getTitle();
                    boolean isOpenInBrowser;
                    // Video tiles stop playback first and open in the web screen only when the
                    // YouTube app is not installed; every other tile type always uses the web
                    // screen.
                    if (tileModel.getType() == TileModel.Type.VIDEO) {
                        PlaybackServiceHelper.stop(getApplicationContext());
                        isOpenInBrowser = !YouTubeIntents.isYouTubeInstalled(this);
                    } else {
                        isOpenInBrowser = true;
                    }
                    Intent webIntent;
                    if (isOpenInBrowser) {
                        // The last flag is true for every tile type except video.
                        webIntent = WebActivity.getWebActivityIntent(this, url, title,  false, false, tileModel.getType() != TileModel.Type.VIDEO);
                        startActivity(webIntent, null, true, false);
                    } else {
                        webIntent = EmbeddedVideoActivity.getEmbeddedActivityIntent(this, url, title, false, false, false);
                        startActivity(webIntent, null, true, false);
                    }
                    // Reported only after a screen was opened for the tile.
                    AnalyticsHelper.reportOpenHomeTile(tileModel.getType(), position);
                }
                break;
        }
    }

    /**
     * When the tile carries no show, a fallback ShowModel is built from its title, image URL and
     * time; if that throws JSONException, nothing opens. The transition starts from the tile's
     * image view.
     */
    private void displayShowDetails(TileModel tile, View imageView) {
        ShowModel model = tile.getShow();
        if (model == null) {
            try {
                model = new ShowModel(tile.getTitle(), tile.getImageUrl(), tile.getTime());
            } catch (JSONException e) {
                Logger.logE("Failed to create fallback show object", e);
            }
        }
        // The transition source is the image of the clicked tile.
        if (model != null)
            displayShowDetails(model, imageView.findViewById(R.id.home_tile_image), "showImage", tile.isEndless());
    }

    /**
     * The tile path always asks the details screen to autoplay.
     */
    private void displayShowDetails(ShowModel item, View view, String transitionName, boolean isEndless) {
        displayShowDetails(item, view, transitionName, true, isEndless);
    }

    private void displayShowDetails(ShowModel item, View view, String transitionName, boolean autoPlay, boolean isEndless) {
        Intent intent = new Intent(HomeActivity.this, ShowDetailsActivity.class);
        intent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, item);
        intent.putExtra(ShowDetailsActivity.AUTOPLAY, autoPlay);
        intent.putExtra(ShowDetailsActivity.ENDLESS_KEY, isEndless);
        view.setClickable(true);
        // The given view becomes the shared element, matched by transitionName in the details
        // screen.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, view, transitionName);
        startActivity(intent, options.toBundle(), true, false);
    }

}
