/*
 * Builds one ShowModel per object in the JSON's "shows" array, in array order. A missing array
 * gives an empty list, and an element that is not an object throws.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A schedule's shows in the server's order (latest first).
 */
public class ShowsModel extends Model {

    private static final String SHOWS_KEY = "shows";

    private ArrayList<ShowModel> mShows;

    public ShowsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mShows = new ArrayList<>();
        JSONArray shows = jsonObject.optJSONArray(SHOWS_KEY);
        for (int i = 0; shows != null && i < shows.length(); i++) {
            mShows.add(new ShowModel(shows.getJSONObject(i)));
        }
    }

    /**
     * A copy, which the caller may reorder.
     */
    public ArrayList<ShowModel> getAllShows() {
        // The copy is shallow: the ShowModel objects are shared, so setIsLive on one changes it
        // here too.
        return new ArrayList<>(mShows);
    }
}
