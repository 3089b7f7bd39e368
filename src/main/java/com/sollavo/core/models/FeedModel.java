/*
 * Parses a home feed into its tile list and an optional hero type.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A home page: its tiles and what its hero shows (null: no hero).
 */
public class FeedModel extends Model {

    private static final String TILES_KEY = "tiles";
    private static final String HERO_TYPE_KEY = "heroType";

    public enum HeroType {
        SHOW, IMAGE, SONG
    }

    private List<TileModel> mTiles;
    private HeroType mHeroType;

    public FeedModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mTiles = new ArrayList<>();
        JSONArray tiles = jsonObject.optJSONArray(TILES_KEY);
        // A missing tiles array gives an empty list; an entry that is not an object throws and
        // fails the parse.
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            mTiles.add(new TileModel(tiles.getJSONObject(i)));
        }
        // Matched ignoring case, so "Show" gives SHOW; a missing key gives an empty string, and
        // that or any unlisted value gives null.
        mHeroType = enumValue(HeroType.class, jsonObject.optString(HERO_TYPE_KEY), null);
    }

    public List<TileModel> getTiles() {
        return mTiles;
    }

    public HeroType getHeroType() {
        return mHeroType;
    }
}
