/*
 * Opens a URL inside the app under a toolbar title, both taken from intent extras that
 * getWebActivityIntent writes. onCreate builds the web view and then calls manageIntent, which
 * applies the orientation lock, the title and the URL. onNewIntent replaces the intent and runs
 * manageIntent again, so a reused screen loads the new page. The base class's model, retry and
 * playback hooks are left empty.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.bralevio.v2.rc.R;

/**
 * Shows the page of the URL extra in a web view, under the title extra.
 */
public class WebActivity extends PlayerBaseActivity {
    /**
     * Extra keys, written by getWebActivityIntent and read back in onCreate and manageIntent.
     */
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    protected boolean mShowDrawerButton;
    protected String mUrl;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the flag is already set while the base class sets itself
        // up; getNavigationResId depends on it.
        mShowDrawerButton = getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_activity);

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());

        // Must come after mWebView is found, because manageIntent loads the URL into it.
        manageIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and manageIntent would
        // reload the old extras.
        setIntent(intent);
        manageIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mUrl is null when the intent carried no URL.
        AnalyticsHelper.reportOpenWebActivity(mUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.reportCloseWebActivity();
    }

    private void manageIntent() {
        // A missing extra counts as false, so the screen is held in portrait by default.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The title is null when the builder was given a null title, because then the extra is
        // never written.
        setToolbarTitle(getIntent().getStringExtra(TITLE_KEY));

        mUrl = getIntent().getStringExtra(URL_KEY);
        // With no URL the web view keeps whatever page it already shows.
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Left empty: this screen fetches no models, offers no retry and shows no playback state.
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
    protected int getNavigationResId() {
        // 0 is returned when the theme does not resolve homeAsUpIndicator.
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

    /**
     * ENABLE_BANNERS_KEY is not declared here; it comes from the base class.
     */
    public static Intent getWebActivityIntent(Activity context, String url, String title, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, WebActivity.class);

        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }
        intent.putExtra(ENABLE_BANNERS_KEY, enableBanners);

        return intent;
    }
}
