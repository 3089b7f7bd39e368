/*
 * Shows a vertical list of posts for one content type and page source, with pull-to-refresh,
 * optional native ads around the feed adapter, and a button that jumps back to new stories.
 * Subclasses can change the content type and notification key through getContentType and
 * getNotificationType. The listener key is that notification type plus the page source, registered
 * in onResume and removed in onPause. setPosts swaps the list only for a different model and shows
 * the new-stories button when the user is scrolled down. Clicks open posts in the web screen,
 * except song posts.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.decoration.ListDivider;
import com.bralevio.v2.rc.R;

public class NewsFeedActivity extends DrawerBaseActivity implements FeedAdapter.OnFeedItemClickListener {

    /**
     * Always created and destroyed in onDestroy, even when the plain adapter is attached instead.
     */
    protected FeedNativeAdsAdapter adapterWrapper;
    private SwipeRefreshLayout mPullToRefreshView;
    private RecyclerView mRecyclerView;
    private View mLoadingView;
    private FeedAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private View mNewStoriesButton;

    private PostsModel mPosts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newsfeed_activity);

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes true where onResume passes false; the spinner stops in
                // notifiedModelFetched or notifiedModelFetchFailed.
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.newsFeedListView);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Dividers are only added when the drawer type is ACTIVITY, so subclasses returning
        // another type get none.
        if (getDrawerItemType() == PageModel.Type.ACTIVITY) {
            mRecyclerView.addItemDecoration(new ListDivider(1));
        }

        mAdapter = new FeedAdapter();
        mAdapter.setOnFeedItemClickListener(this);

        final AdsModel adsModel = SollavoDataStore.getInstance().getClientFeatures().getFeatureAds();
        adapterWrapper = new FeedNativeAdsAdapter(this, adsModel.getNativeUnitId());
        // Ad spacing and start position come from the client's ad settings.
        adapterWrapper.setNoOfDataBetweenAds(adsModel.getActivityNativeFrequency());
        adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());
        adapterWrapper.setAdapter(mAdapter);

        // Without a native unit id, the plain feed adapter is attached and the ad wrapper goes
        // unused.
        if (adsModel.getNativeUnitId() == null)
            mRecyclerView.setAdapter(mAdapter);
        else
            mRecyclerView.setAdapter(adapterWrapper);

        mLoadingView = findViewById(R.id.loadingProgressBar);

        mNewStoriesButton = findViewById(R.id.newsfeedNewStoriesButton);

        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top and hides the button straight away.
                mRecyclerView.smoothScrollToPosition(0);
                v.setVisibility(View.GONE);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll that ends at the very top also hides the button.
                if (mRecyclerView.computeVerticalScrollOffset() == 0) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapterWrapper.destroyAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue());

        // Cached posts are shown right away; a null result keeps the loading view until the
        // notification arrives.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        AnalyticsHelper.reportOpenPostsActivity(getContentType());
        // Reported on resume and on stop, so coming back from a post also records its close.
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue());
        AnalyticsHelper.reportClosePostsActivity(getContentType());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }

    @Override
    protected void notifiedModelFetched(String notification, Object model) {
        Logger.logD("Posts? fetched - " + notification);
        // Only this page's key is handled; other notifications are ignored.
        if (notification.equals(getNotificationType() + getPageSourceValue())) {
            Logger.logD("Got posts - " + notification);
            setPosts((PostsModel) model);
            mPullToRefreshView.setRefreshing(false);

            // Even after a successful fetch, an empty or missing post list shows the content
            // error.
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                showErrorMessage(getResources().getString(R.string.generic_content_error_message));
            } else {
                hideErrorContainer();
            }
        }

    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
        // Any failure stops the refresh spinner; the connection error appears only when no posts
        // are loaded.
        mPullToRefreshView.setRefreshing(false);

        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        // The refresh layout, which holds the list, is hidden while the error shows and shown
        // again when it is hidden.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    /**
     * Null posts are ignored and the loading view stays. A model equal to the current one does not
     * rebuild the list, but it still hides the loading view.
     */
    private void setPosts(PostsModel posts) {
        if (posts != null &&
                !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;

            hideErrorContainer();

            // A first visible position above 0 means the user has scrolled past the top item, e.g.
            // position 3 shows the button so new stories can be reached.
            if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                mNewStoriesButton.setVisibility(View.VISIBLE);
            }

            mAdapter.setFeed(mPosts.getPosts());
        }

        if (posts != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    /**
     * The title falls back to the click URL. Song posts open nothing, video posts pause playback
     * first and pass the video flag, and analytics are reported for every post type.
     */
    @Override
    public void onFeedItemClick(PostModel item, int position) {
        String title = item.getTitle();
        if (title == null)
            title = item.getClickURL();

        // launch web activity
        boolean isOpenInBrowser = item.getType() != PostModel.Type.SONG;
        boolean isVideo = item.getType() == PostModel.Type.VIDEO;

        if (isVideo)
            PlaybackServiceHelper.pause(getApplicationContext());

        if (isOpenInBrowser) {
            Intent intent = WebActivity.getWebActivityIntent(this, item.getClickURL(), title, false, false, isVideo);
            startActivity(intent, null, true, false);
        }
        AnalyticsHelper.reportOpenPostWithType(item.getType(), position);
    }
}
