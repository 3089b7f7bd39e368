/*
 * startTVActivity packs the stream URL and two flags into the intent. onCreate reads them back to
 * lock the screen to portrait unless landscape is allowed, attach media controls when asked, and
 * start the VideoView, which onDestroy stops.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bralevio.v2.rc.R;

/**
 * Plays the station's TV stream full screen (the manifest gives it the full-screen theme).
 */
public class KissTVActivity extends AppCompatActivity {
    /**
     * These keys are private, so startTVActivity is the only way to fill them from outside.
     */
    private static final String URL_KEY = "com.sollavo.kiss.KissTVActivity.URL_KEY";
    private static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.KissTVActivity.ALLOW_LANDSCAPE_KEY";
    private static final String SHOW_CONTROLS_KEY = "com.sollavo.kiss.KissTVActivity.SHOW_CONTROLS_KEY";

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);

        // A missing extra reads as false, giving portrait only and no controls.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mVideoView = (VideoView) findViewById(R.id.tv_video_view);
        if (getIntent().getBooleanExtra(SHOW_CONTROLS_KEY, false)) {
            mVideoView.setMediaController(new MediaController(this));
        }
        mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra(URL_KEY)));
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the VideoView's playback when the screen goes, so the stream does not keep
        // playing.
        mVideoView.stopPlayback();
    }

    public static void startTVActivity(Activity activity, String url, boolean allowLandscape, boolean showControls) {
        Intent intent = new Intent(activity, KissTVActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowLandscape);
        intent.putExtra(SHOW_CONTROLS_KEY, showControls);
        activity.startActivity(intent);
    }
}
