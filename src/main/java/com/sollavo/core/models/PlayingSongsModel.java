/*
 * Parses the recent-songs list, keeping only its first entry as the current song, along with a
 * live flag.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs played lately, newest first; the first one is playing now.
 */
public class PlayingSongsModel extends Model {

    private static final String SONGS_KEY = "songs";
    private static final String LIVE_KEY = "live";

    private SongModel mCurrentSong;
    private boolean mIsLive;

    public PlayingSongsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray songs = jsonObject.optJSONArray(SONGS_KEY);
        // Only index 0 is parsed; a missing or empty array gives null, and a first entry that is
        // not an object throws.
        mCurrentSong = songs != null && songs.length() > 0 ? new SongModel(songs.getJSONObject(0)) : null;
        // Missing or non-boolean values give false.
        mIsLive = jsonObject.optBoolean(LIVE_KEY, false);
    }

    public SongModel getCurrentSong() {
        return mCurrentSong;
    }

    public boolean getIsLive() {
        return mIsLive;
    }
}
