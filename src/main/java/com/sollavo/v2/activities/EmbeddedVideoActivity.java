/*
 * Plays a YouTube video or playlist named by a URL in the launch intent inside a
 * YouTubePlayerFragment, and falls back to WebActivity when the player cannot play it.
 * getEmbeddedActivityIntent builds the intent. manageIntent reads its extras on create and on
 * every new intent, then starts fragment initialization, whose success callback loads the content.
 * The video and the app's PlaybackService audio exclude each other: the video starting stops a
 * playing service, and tapping play in the app pauses the video. Opening and closing are reported
 * to analytics on resume and pause.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;

public class EmbeddedVideoActivity extends PlayerBaseActivity
	implements
	YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener{

	private static final String TAG = EmbeddedVideoActivity.class.getSimpleName();
	private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    private KissActionBar actionBar;
    private TextView descriptionTextView;

    /**
     * When true, the drawer icon is shown and the home item goes to the base class; when false,
     * the theme's up arrow is shown and home closes the screen.
     */
    protected boolean mShowDrawerButton;

	/**
	 * Set by manageIntent from the intent and replaced by the fallback in onInitializationSuccess
	 * if still null; onResume, the loader and the WebActivity redirect all read it.
	 */
	protected String mUrl;
	private YouTubePlayerFragment mYouTubePlayerFragment;
	private YouTubePlayer mYouTubePlayer;

	protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
	protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
	protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
	protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

	/**
	 * Registering this activity as both listeners is what routes onPlaying and onError here.
	 */
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		mYouTubePlayer = youTubePlayer;

		mYouTubePlayer.setPlaybackEventListener(this);
		mYouTubePlayer.setPlayerStateChangeListener(this);

		if (mUrl == null) {
			// Fallback video when no url was passed in
			mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
		}

		// A player restored from saved state already holds its content, so loading again is
		// skipped.
		if (!wasRestored) {
			// A playlist URL takes priority: "...watch?v=abc&list=PLx" loads playlist "PLx", the
			// value of the "list" parameter.
			Uri uri = Uri.parse(mUrl);
			if (mUrl.lastIndexOf("list=") != -1) {
				String playlistID = uri.getQueryParameter("list");
				mYouTubePlayer.loadPlaylist(playlistID);
			} else {
				// "...watch?v=abc&t=5" loads video "abc", the value of the "v" parameter; a short
				// link "https://youtu.be/abc" has the id as its last path segment.
				String videoID = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
				mYouTubePlayer.loadVideo(videoID);
			}
		}
	}

	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
		Logger.logD("Error to init youtube player");
		// The video cannot be played here, so the page opens in WebActivity instead.
		onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
	}

	@Override
	public void onPlayTapped() {
		super.onPlayTapped();

		// Starting app playback pauses the video so the two do not play together. There is no
		// player before initialization succeeds.
		if (mYouTubePlayer != null)
			mYouTubePlayer.pause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so the flag already holds its value while the base onCreate
		// runs.
		mShowDrawerButton = getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.embedded_video_activity);

        actionBar = (KissActionBar) findViewById(R.id.embeddedVideoKissActionBar);

        descriptionTextView = (TextView) findViewById(R.id.embeddedVideoTextView);

		// Must follow setContentView and the lookups, since manageIntent writes to
		// descriptionTextView and finds the player fragment in this layout.
		manageIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsHelper.reportOpenWebActivity(mUrl);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AnalyticsHelper.reportCloseWebActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent calls, in manageIntent and onError, see the new extras
		// instead of the first launch's.
		setIntent(intent);
		manageIntent();
	}

	private void manageIntent() {
		// Landscape defaults to false, so portrait is forced unless the flag is set; a true flag
		// does not undo a portrait lock from an earlier intent.
		boolean allowLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);
		if (!allowLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		String title = getIntent().getStringExtra(TITLE_KEY);
		setToolbarTitle(title);
        descriptionTextView.setText(getIntent().getStringExtra(TITLE_KEY));

		mUrl = getIntent().getStringExtra(URL_KEY);
		Logger.logE(String.format("Web activity url [%s]", mUrl));

		Log.d(TAG, "url: "+mUrl);

		// Runs for every intent, so each new intent initializes the player again and ends in
		// onInitializationSuccess or onInitializationFailure.
		mYouTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtubePlayerFragment);
		mYouTubePlayerFragment.initialize(YOUTUBE_API_KEY, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Base-class hooks left empty: no model is requested here and app playback state changes are
	 * ignored.
	 */
	@Override
	protected void notifiedModelFetched(String notificationName, Object model) {
	}

	@Override
	protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
	}

	@Override
	protected void retryMainModelRequest() {
	}

	@Override
	protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
	}

	@Override
	protected void showErrorMessage(String message) {
		super.showErrorMessage(message);
	}

	@Override
	protected void hideErrorContainer() {
		super.hideErrorContainer();
	}

	/**
	 * Gives the drawer icon when mShowDrawerButton is set, otherwise the theme's homeAsUpIndicator
	 * resource, and 0 if that attribute does not resolve.
	 */
	protected int getNavigationResId() {
		int resId = 0;
		if (mShowDrawerButton) {
			resId = R.drawable.ic_drawer;
		} else {
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true)) {
				resId = tv.resourceId;
			}
		}

		return resId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Home finishes the activity only when no drawer button is shown; every other item, and
		// home with the drawer button, goes to the base class.
		if (mShowDrawerButton || item.getItemId() != android.R.id.home) {
			result = super.onOptionsItemSelected(item);
		} else {
			result = true;
			finish();
		}

		return result;
	}

	/**
	 * A null title is left out, so TITLE_KEY later reads back as null; enableBanners is stored
	 * under the base class's ENABLE_BANNERS_KEY.
	 */
	public static Intent getEmbeddedActivityIntent(Activity context, String url, String title, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
		Intent intent = new Intent(context, EmbeddedVideoActivity.class);

		intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);

		if(title != null) {
			intent.putExtra(TITLE_KEY, title);
		}

		intent.putExtra(ENABLE_BANNERS_KEY, enableBanners);

		return  intent;
	}

	@Override
	public void onPlaying() {
		// Stops the app's stream only if it is playing, so audio never overlaps the video. Without
		// a running service nothing plays.
		if(PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying())
			PlaybackServiceHelper.stop(this);
	}

	/**
	 * The remaining player callbacks are not used.
	 */
	@Override
	public void onPaused() {

	}

	@Override
	public void onStopped() {

	}

	@Override
	public void onBuffering(boolean isBuffering) {

	}

	@Override
	public void onSeekTo(int positionMillis) {

	}

	@Override
	public void onLoading() {

	}

	@Override
	public void onLoaded(String videoId) {

	}

	@Override
	public void onAdStarted() {

	}

	@Override
	public void onVideoStarted() {

	}

	@Override
	public void onVideoEnded() {

	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		// Only NOT_PLAYABLE redirects, to WebActivity with the same URL and title; other error
		// reasons are ignored and the activity stays open.
		if(errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
			Toast.makeText(this, R.string.redirect_to_webview, Toast.LENGTH_SHORT).show();
			Intent intent = WebActivity.getWebActivityIntent(this, mUrl,
					getIntent().getStringExtra(TITLE_KEY), false,
					false, false);

			finish();
			startActivity(intent, null, true, false);
		}
	}
}
