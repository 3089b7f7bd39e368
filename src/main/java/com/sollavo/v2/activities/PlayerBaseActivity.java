package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

/**
 * Base of the player screens: wraps each screen's layout with a toolbar, an error view with a
 * retry button, a mini player and a banner placeholder. While resumed it follows the live show,
 * the playing songs and the playback state.
 */
public abstract class PlayerBaseActivity extends AppCompatActivity implements DataStore.ModelsListener {
    protected static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";
    protected static final String PAGE_SOURCE_KEY = "source";
    protected static final String PAGE_TITLE_KEY = "title";

    protected ShowModel mLiveShow;
    protected PlayingSongsModel mPlayingSongs;

    private View mErrorContainer;
    private TextView mErrorTextView;
    private MiniPlayerView mMiniPlayerView;
    private boolean mResumed;

    private final BroadcastReceiver mPlaybackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackService.PlaybackState state = (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            refreshMiniPlayer();
            onPlaybackStateChanged(state);
        }
    };

    @Override
    public void setContentView(int layoutResID) {
        View base = getLayoutInflater().inflate(R.layout.base_activity, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) base.findViewById(R.id.base_content), true);
        setContentView(base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.base_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        int navigationResId = getNavigationResId();
        if (navigationResId != 0) {
            actionBar.setHomeAsUpIndicator(navigationResId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String title = getIntent().getStringExtra(PAGE_TITLE_KEY);
        if (title != null) {
            setToolbarTitle(title);
        }

        mErrorContainer = findViewById(R.id.base_error_container);
        mErrorTextView = (TextView) findViewById(R.id.base_error_text);
        findViewById(R.id.base_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorContainer();
                retryMainModelRequest();
            }
        });

        mMiniPlayerView = (MiniPlayerView) findViewById(R.id.base_mini_player);
        mMiniPlayerView.setOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayTapped();
            }
        });

        // Ads are not part of this build: the banner is a plain placeholder.
        if (getIntent().getBooleanExtra(ENABLE_BANNERS_KEY, false)) {
            findViewById(R.id.base_banner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        registerReceiver(mPlaybackStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));

        // A live show the store already holds counts as new here: its notification may have come
        // while this screen was not listening.
        ShowModel liveShow = SollavoDataStore.getInstance().getCurrentShow();
        if (liveShow != null) {
            mLiveShow = liveShow;
            onNewCurrentShow(liveShow);
        }
        refreshMiniPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;

        SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        unregisterReceiver(mPlaybackStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onModelFetched(String notification, Object model) {
        if ("CURRENT_SHOW_NOTIFICATION".equals(notification) && model != null) {
            mLiveShow = (ShowModel) model;
            onNewCurrentShow(mLiveShow);
        } else if ("PLAYING_SONGS_NOTIFICATION".equals(notification)) {
            mPlayingSongs = (PlayingSongsModel) model;
        }
        notifiedModelFetched(notification, model);
    }

    @Override
    public void onModelFetchFailed(String notification, Throwable error) {
        notifiedModelFetchFailed(notification, error);
    }

    protected abstract void notifiedModelFetched(String notification, Object model);

    protected abstract void notifiedModelFetchFailed(String notification, Throwable error);

    protected abstract void retryMainModelRequest();

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

    protected void onNewCurrentShow(ShowModel showModel) {
        refreshMiniPlayer();
    }

    protected boolean isInResumedState() {
        return mResumed;
    }

    /**
     * Zero leaves the toolbar without a navigation icon.
     */
    protected int getNavigationResId() {
        return 0;
    }

    protected String getPageSourceValue() {
        return getIntent().getStringExtra(PAGE_SOURCE_KEY);
    }

    protected void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    protected void showErrorMessage(String message) {
        mErrorTextView.setText(message);
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        mErrorContainer.setVisibility(View.GONE);
    }

    public MiniPlayerView getMiniPlayerView() {
        return mMiniPlayerView;
    }

    /**
     * Shows the played show, or the live show while nothing was played, with the button for the
     * current playback state.
     */
    protected void refreshMiniPlayer() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = mLiveShow;
        }
        mMiniPlayerView.update(show, PlaybackServiceHelper.getPlaybackState());
    }

    /**
     * Pauses what plays or loads, resumes what is paused, and otherwise plays the played show (the
     * live stream when that is live or unset). Continuous play hands the page source on, so the
     * service goes on with the next show of the channel.
     */
    public void onPlayTapped() {
        PlaybackService.PlaybackState state = PlaybackServiceHelper.getPlaybackState();
        if (!PlaybackServiceHelper.isIdle()) {
            PlaybackServiceHelper.pause(this);
        } else if (state == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show == null || PlaybackDataStore.getInstance().isPlayedShowLive()) {
                PlaybackServiceHelper.playLive(this);
            } else if (mMiniPlayerView.isContinuousPlay()) {
                PlaybackServiceHelper.play(this, show, getPageSourceValue());
            } else {
                PlaybackServiceHelper.play(this, show);
            }
        }
        refreshMiniPlayer();
    }

    /**
     * Starts the intent with the options; slideIn plays the slide-from-right animation and
     * finishCurrent closes this screen.
     */
    public void startActivity(Intent intent, Bundle options, boolean slideIn, boolean finishCurrent) {
        startActivity(intent, options);
        if (slideIn) {
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        }
        if (finishCurrent) {
            finish();
        }
    }
}
