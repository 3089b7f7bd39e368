/*
 * Inflates the mini player layout and holds its show name text and play button. The owning screen
 * sets the play button's listener, then calls update with each show and playback state change. The
 * continuous play flag is only stored here for callers to set and read.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;

/**
 * Bar at the bottom of the player screens: the played show's name and a play/pause button.
 */
public class MiniPlayerView extends LinearLayout {
    private TextView mShowName;
    private ImageButton mPlayButton;
    /**
     * Set and read through its accessors only; nothing in this view acts on it.
     */
    private boolean mContinuousPlay;

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.base_mini_player, this, true);
        mShowName = (TextView) findViewById(R.id.base_mini_player_name);
        mPlayButton = (ImageButton) findViewById(R.id.base_mini_player_button);
    }

    public void setOnPlayClickListener(OnClickListener listener) {
        mPlayButton.setOnClickListener(listener);
    }

    public void setContinuousPlay(boolean continuousPlay) {
        mContinuousPlay = continuousPlay;
    }

    public boolean isContinuousPlay() {
        return mContinuousPlay;
    }

    /**
     * A null show hides the bar. Loading and playing offer pause, every other state offers play.
     */
    public void update(ShowModel show, PlaybackService.PlaybackState state) {
        if (show == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        mShowName.setText(show.getName());
        // LOADING counts as active, so a stream that is still starting already offers pause. Every
        // other state, null included, offers play.
        boolean active = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        mPlayButton.setImageResource(active ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        // The spoken description follows the icon, so accessibility reads "pause" when the pause
        // icon shows.
        mPlayButton.setContentDescription(getResources().getString(active ? R.string.pause : R.string.play));
    }
}
