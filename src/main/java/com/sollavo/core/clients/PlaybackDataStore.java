/*
 * Holds the show being played in memory and the playback switches in a private preferences file.
 * setPlayedShow stores the show and announces it through the base class, which delivers it on the
 * main thread. The setting getters fall back to resource booleans when nothing has been stored.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.bralevio.v2.rc.R;

/**
 * The show being played (announced under PLAYED_SHOW_CHANGED_NOTIFICATION on each change) and
 * the playback settings, kept in shared preferences with their defaults in resources.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static final String PREFERENCES_NAME = "playback_settings";
    private static final String AUTOPLAY_KEY = "autoplay";
    private static final String RECONNECT_OVER_CELLULAR_KEY = "reconnect_over_cellular";

    private static PlaybackDataStore sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private ShowModel mPlayedShow;

    private PlaybackDataStore(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeps the application context, so the store outlives any activity; getInstance returns
        // null until this has run.
        sInstance = new PlaybackDataStore(context.getApplicationContext());
    }

    public static PlaybackDataStore getInstance() {
        return sInstance;
    }

    public ShowModel getPlayedShow() {
        return mPlayedShow;
    }

    public void setPlayedShow(ShowModel show) {
        mPlayedShow = show;
        // Announced on every call, even when the show is unchanged or null, so listeners must
        // accept a null model.
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public boolean isPlayedShowLive() {
        return mPlayedShow != null && mPlayedShow.isLive();
    }

    public boolean shouldAutoPlay() {
        // The resource default is read on each call, so it applies until setShouldAutoPlay writes
        // a value; apply updates the in-memory preferences at once and disk later.
        return mPreferences.getBoolean(AUTOPLAY_KEY, mContext.getResources().getBoolean(R.bool.default_autoplay));
    }

    public void setShouldAutoPlay(boolean autoPlay) {
        mPreferences.edit().putBoolean(AUTOPLAY_KEY, autoPlay).apply();
    }

    public boolean shouldAutoReconnectOverCellular() {
        return mPreferences.getBoolean(RECONNECT_OVER_CELLULAR_KEY,
                mContext.getResources().getBoolean(R.bool.default_reconnect_over_cellular));
    }
}
