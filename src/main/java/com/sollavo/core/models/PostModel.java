/*
 * Parses one post of a posts list: its text, link, image with its size, and an optional nested
 * song or show. Equality and hashing use only the post id, so two posts with the same id are equal
 * whatever else differs.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PostModel extends Model {

    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String IMAGE_WIDTH_KEY = "imageWidth";
    private static final String IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String SONG_KEY = "song";
    private static final String SHOW_KEY = "show";

    public enum Type {
        STORY, SONG, VIDEO, PODCAST, UNKNOWN
    }

    private String mId;
    private Type mType;
    private String mTitle;
    private String mSubtitle;
    private String mClickURL;
    private String mImageUrl;
    private double mImageWidth;
    private double mImageHeight;
    private SongModel mSong;
    private ShowModel mShow;

    public PostModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mId = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        // Matched ignoring case; a missing or unlisted type gives UNKNOWN rather than null.
        mType = enumValue(Type.class, jsonObject.optString(TYPE_KEY), Type.UNKNOWN);
        mTitle = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        mSubtitle = nullifyIfNull(jsonObject.optString(SUBTITLE_KEY, null));
        mClickURL = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        mImageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        // Missing sizes read as 0, which getImageRatio treats as unknown.
        mImageWidth = jsonObject.optDouble(IMAGE_WIDTH_KEY, 0);
        mImageHeight = jsonObject.optDouble(IMAGE_HEIGHT_KEY, 0);
        JSONObject song = jsonObject.optJSONObject(SONG_KEY);
        // Nested models are built only when the value is a JSON object; otherwise the field is
        // null.
        mSong = song != null ? new SongModel(song) : null;
        JSONObject show = jsonObject.optJSONObject(SHOW_KEY);
        mShow = show != null ? new ShowModel(show) : null;
    }

    @Override
    protected String generateIdentifier() {
        // A post with no id has a null identifier, so it equals only itself and hashes to 0.
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getClickURL() {
        return mClickURL;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Width over height, or defaultVal when either size is missing.
     */
    public double getImageRatio(double defaultVal) {
        if (mImageWidth == 0 || mImageHeight == 0) return defaultVal;
        // A 1600 by 900 image gives 1.777…; the zero check above keeps a missing height out of the
        // division.
        return mImageWidth / mImageHeight;
    }

    public SongModel getSong() {
        return mSong;
    }

    public ShowModel getShow() {
        return mShow;
    }
}
