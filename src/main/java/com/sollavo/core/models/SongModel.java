/*
 * Reads a song's id, title, artist and image URL from JSON, each a string or null. The identifier
 * comes from the id, or from title and artist when there is no id.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SongModel extends Model {

    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String ARTIST_KEY = "artist";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private String mId;
    private String mTitle;
    private String mArtist;
    private String mImageUrl;

    public SongModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mId = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        mTitle = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        mArtist = nullifyIfNull(jsonObject.optString(ARTIST_KEY, null));
        mImageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        // Title T and artist A give T/A. A missing part prints as null, e.g. T/null.
        return mId != null ? mId : mTitle + "/" + mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
