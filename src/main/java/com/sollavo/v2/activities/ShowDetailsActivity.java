/*
 * Shows one show's details, taken as a Parcelable from the starting intent, and finishes at once
 * if none was passed. The hero view, summary and action bar are built from the current show and
 * rebuilt whenever PlaybackDataStore reports a different played show. The action bar's items
 * depend on the show's tense, its contact info, its download status and, for the live show, a
 * webcam URL. For past shows with downloads enabled, a broadcast receiver tracks download status
 * while the activity is resumed. Playback can start on first creation, and leaving with nothing
 * playing stops the playback service.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class ShowDetailsActivity extends PlayerBaseActivity implements RemindersManager.Listener {
    /**
     * SHOW_MODEL_KEY must hold a Parcelable ShowModel or the activity finishes; AUTOPLAY makes
     * onCreate call invokePlay on first creation.
     */
    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
    public static final String AUTOOPENPLAYER = "com.sollavo.kiss.showdetails.AUTOOPENPLAYER";
    /**
     * When true, invokePlay plays the show itself through play whatever its tense, instead of the
     * live stream or nothing.
     */
    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";

    private static final int DELETE_BUTTON = 68473421;

    private ActionBarListener   _actionListener;
    /**
     * Set in onCreate and replaced when the played show changes; every setup method reads it
     * without a null check.
     */
    private ShowModel           mShow;
    private HeroView            mHeroView;
    private KissActionBar       _songActionBar;
    // Download manager

    private BroadcastReceiver   _downloadManagerBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the entry animation: this screen slides in from the right while the previous one
        // holds.
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_details_activity);

        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        // A literal key, separate from the public constants; when it is absent there is no
        // continuous play.
        boolean continuousPlay = getIntent().getBooleanExtra("continuousPlay", false);
        getMiniPlayerView().setContinuousPlay(continuousPlay);

        if (mShow != null) {
            // Registered only when there is a show; a change of played show then rebuilds this
            // screen through notifiedModelFetched.
            PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);

            mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
            mHeroView.setBlurBackground(true);
            _songActionBar = (KissActionBar)findViewById(R.id.showDetailsActionBar);

            setupActivityWithShow();

            _actionListener = new ActionBarListener(this);
            _songActionBar.setActionListener(_actionListener);

            boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
            Log.d("BJ","ShowDetailsActity savedInstanceState=" + savedInstanceState + " autoPlay="+autoPlay);
            // A non-null saved state means the activity is being recreated, so playback is not
            // started a second time.
            if (savedInstanceState==null && autoPlay) {
               invokePlay();
            }

        } else {
            // Dismiss
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        setupHeroView();
        setupActionBarItems(mShow);

        // Download state and its receiver only matter for past shows with downloads enabled; the
        // receiver registered here is removed in onPause.
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false) && mShow.getTense() == DateHelper.Tense.PAST) {
            refreshDownloadState();

            //
            // Observe download manager notifications
            //
            observeDownloadNotifications();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RemindersManager manager = RemindersManager.getInstance();
        // Drops this activity as the reminders listener so the manager does not call into it while
        // it is paused.
        manager.setOnScheduleReadyListener(null);

        //
        // Stop observing
        //
        stopObservingDownloadNotifications();

        //
        // Leaving show details with nothing playing, stop the playback service
        //
        if (isFinishing()) {
            boolean playing = PlaybackServiceHelper.isPlaying();
            if (!playing) {
                PlaybackServiceHelper.stop(this, true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void notifiedModelFetched(String notificationName, final Object model) {
        // Compared by reference, so any new model object for the played show rebuilds the title,
        // summary, hero view and action bar.
        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) && model != null && mShow != model) {
            mShow = (ShowModel) model;
            setupActivityWithShow();
            setupHeroView();
            setupActionBarItems(mShow);
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable e) {

        if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION))
            Logger.logE("Failed to get current show from data store");
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected int getNavigationResId() {
        // Resolves the theme's up-indicator drawable; 0 is returned when the theme does not define
        // the attribute.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void showErrorMessage(String errorMessage) {

    }

    @Override
    protected void hideErrorContainer() {

    }

    //
    // Internal
    //

    private void setupHeroView() {
        mHeroView.setShow(mShow);
        // The action listener gets the same show, so its actions work on the one being displayed.
        _actionListener.setShow(mShow);


        // Playing songs are requested only for a show on air with the playlist feature on; the
        // result comes through the store, not as a return value.
        boolean shouldShowSongName = SollavoDataStore.getInstance().getClientFeatures().isPlaylistEnabled() && mShow.getTense() == DateHelper.Tense.ONGOING;
        if (shouldShowSongName) {
            SollavoDataStore.getInstance().getPlayingSongs();
        }
    }

    private void setupActivityWithShow() {
        setToolbarTitle(mShow.getName());

        TextView summary = (TextView) findViewById(R.id.showSummary);
        String description = mShow.getSummary();

        LocaleUtils utils = LocaleUtils.getInstance();

        // Prepends the Unicode right-to-left mark so the summary is laid out right to left in RTL
        // locales; empty summaries are left untouched.
        if (utils.isRtlLocale() && !TextUtils.isEmpty(description)) {
            description = "\u200F" + description;
        }

        summary.setText(description);
    }

    private void setupActionBarItems(ShowModel show) {
        // White stays for any tense not listed in the switch.
        int textColorId = R.color.white;

        switch (show.getTense()) {
            case PAST:
            case ONGOING:
                textColorId = R.color.green; // Active color
                break;
            case FUTURE:
                textColorId = R.color.purple; // Schedule color
                break;
        }
        _songActionBar.setTextColor(getResources().getColor(textColorId));

        // Items appear in the order they are added: contact, share, download state, then webcam.
        ArrayList<KissActionBar.ActionBarItemType> actionTypes = new ArrayList<KissActionBar.ActionBarItemType>();

        if (show.getGetInTouch() != null) {
            actionTypes.add(KissActionBar.ActionBarItemType.GetInTouch);
        }

        actionTypes.add(KissActionBar.ActionBarItemType.Share);

        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false) && show.getTense() == DateHelper.Tense.PAST) {
            ShowsDownloadManager showsDownloadManager = ShowsDownloadManager.getInstance(this);
            int downloadStatus = showsDownloadManager.getStatus(show);
            // A show not downloaded offers Download and one downloading shows Downloading. Any
            // other status adds no download item.
            switch (downloadStatus) {
                case ShowsDownloadManager.STATUS_NONE:
                    actionTypes.add(KissActionBar.ActionBarItemType.Download);
                    break;
                case ShowsDownloadManager.STATUS_DOWNLOADING:
                    actionTypes.add(KissActionBar.ActionBarItemType.Downloading);
                    break;
                default:
                    break;
            }
        }

        // The webcam item is offered only for the live show, and only when features are loaded and
        // a webcam URL exists for the current station.
        boolean displayingLiveShow = mShow.equals(SollavoDataStore.getInstance().getCurrentShow());

        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures(false);

        if (displayingLiveShow && features != null && features.isWebCamEnabled()) {
            String webCamURL = features.getWebCamURL(SollavoDataStore.getInstance().getCurrentStationId());
            if (webCamURL != null) {
                actionTypes.add(KissActionBar.ActionBarItemType.Webcam);
            }
        }

        _songActionBar.setActions(actionTypes);
    }

    private void play(ShowModel show) {
        PlaybackServiceHelper.play(this, show, getPageSourceValue());
        // The played show is also stored so the players in other activities follow it.
        PlaybackDataStore.getInstance().setPlayedShow(show); // Update player in all activities
        refreshMiniPlayer();
    }

    /**
     * Reads the current status once and applies it through setDownloadState with no message, so no
     * toast appears.
     */
    private void refreshDownloadState() {
        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            ShowsDownloadManager showsDownloadManager = ShowsDownloadManager.getInstance(this);
            int status = showsDownloadManager.getStatus(mShow);
            float progress = 0.0f;
            // Progress is only tracked while downloading
            if (status == ShowsDownloadManager.STATUS_DOWNLOADING) {
                progress = showsDownloadManager.getProgress(mShow);
            }

            setDownloadState(status, progress, null);
        }
    }

    private void setDownloadState(int status, float progress, String message) {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }
        // STATUS_NONE shows Download, STATUS_DOWNLOADING shows only Downloading, and any other
        // status hides both items.
        switch (status) {
            case ShowsDownloadManager.STATUS_NONE:
                hideDownloadingButton();
                showDownloadButton();
                break;
            case ShowsDownloadManager.STATUS_DOWNLOADING:
                hideDownloadButtons();
                showDownloadingButton();
                break;
            default:
                hideDownloadButtons();
                break;
        }
        // A message, such as one from a download broadcast, is shown as a long toast after the
        // buttons change.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showDownloadButton() {
        _songActionBar.showItem(KissActionBar.ActionBarItemType.Download);
    }

    private void showDownloadingButton() {
        _songActionBar.showItem(KissActionBar.ActionBarItemType.Downloading);
    }

    private void hideDownloadingButton() {
        _songActionBar.hideItem(KissActionBar.ActionBarItemType.Downloading);
    }

    private void hideDownloadButtons() {
        _songActionBar.hideItem(KissActionBar.ActionBarItemType.Download);
        _songActionBar.hideItem(KissActionBar.ActionBarItemType.Downloading);
    }

    private void observeDownloadNotifications() {
        // Built once per registration cycle; stopObservingDownloadNotifications clears it, so the
        // next onResume builds a new one.
        if (_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED.equals(intent.getAction())) {
                        // Check show ID
                        long showId = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE);
                        if (showId == Long.MIN_VALUE || showId == ShowsDownloadManager.getInstance(ShowDetailsActivity.this).identifier(mShow)) {
                            // The download status has changed
                            int status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE);
                            float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0.0f);
                            String message = intent.getStringExtra(ShowsDownloadManager.MESSAGE_KEY);

                            // Update UI
                            setDownloadState(status, progress, message);
                        }
                    }
                }
            };
        }

        IntentFilter downloadIntentFilter = new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED);
        registerReceiver(_downloadManagerBroadcastReceiver, downloadIntentFilter);
    }

    private void stopObservingDownloadNotifications() {
        if (_downloadManagerBroadcastReceiver != null) {
            // Balances the registerReceiver in observeDownloadNotifications; unregistering a
            // receiver that is not registered throws, which the null check prevents.
            unregisterReceiver(_downloadManagerBroadcastReceiver);
            _downloadManagerBroadcastReceiver = null;
        }
    }



    private void invokePlay() {
        PlaybackDataStore playbackDataStore = PlaybackDataStore.getInstance();

        // Nothing happens when this show is already the played show and playback is running.
        boolean showPlaying = mShow.equals(playbackDataStore.getPlayedShow());

        if (!showPlaying || !PlaybackServiceHelper.isPlaying()) {
            DateHelper.Tense tense = mShow.getTense();
            // A past show, or any show with ENDLESS_KEY set, is played as the show itself; an
            // ongoing show joins the live stream; a future show starts nothing.
            if (tense == DateHelper.Tense.PAST ||
                    getIntent().getBooleanExtra(ENDLESS_KEY, false)) {

                play(mShow);
            } else if (tense == DateHelper.Tense.ONGOING) {
                PlaybackServiceHelper.playLive(this);
            }
        }
    }



    //
    // Reminders listener
    //

    @Override
    public void onScheduleLoaded() {
        // The listener is cleared on either outcome, so the manager keeps no reference after one
        // callback.
        RemindersManager manager = RemindersManager.getInstance();
        manager.setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager manager = RemindersManager.getInstance();
        manager.setOnScheduleReadyListener(null);

        // A failed load is reported to the user with the connection error text.
        Toast error = Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG);
        error.show();
    }
}
