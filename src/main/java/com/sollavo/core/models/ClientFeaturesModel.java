/*
 * Parses the server's feature object into switches, push ids, the TV and webcam URLs, an ads model
 * and the page list. Every field is read in setJSONObject. An empty object, as used for the
 * all-off defaults, therefore gives false switches, null strings, an ads model with no unit and no
 * pages.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the station's app offers. Missing switches are off; missing ads mean no ads.
 */
public class ClientFeaturesModel extends Model {

    private static final String PUSH_REG_ID_KEY = "pushRegId";
    private static final String PUSH_SENDER_ID_KEY = "pushSenderId";
    private static final String TV_ENABLED_KEY = "tvEnabled";
    private static final String TV_URL_KEY = "tvUrl";
    private static final String NOTIFICATION_FULL_KEY = "notificationFull";
    private static final String DOWNLOADS_ENABLED_KEY = "downloadsEnabled";
    private static final String PLAYLIST_ENABLED_KEY = "playlistEnabled";
    private static final String WEBCAM_ENABLED_KEY = "webcamEnabled";
    private static final String WEBCAM_URLS_KEY = "webcamUrls";
    private static final String ADS_KEY = "ads";
    private static final String PAGES_KEY = "pages";

    private String mPushRegId;
    private String mPushSenderId;
    private boolean mIsKissTVEnabled;
    private String mTVURL;
    private boolean mIsNotificationFull;
    private boolean mIsPlaylistEnabled;
    private boolean mIsWebCamEnabled;
    private JSONObject mWebCamURLs;
    private AdsModel mFeatureAds;
    private List<PageModel> mPages;

    public ClientFeaturesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // optString with a null fallback, followed by nullifyIfNull, makes both a missing key and
        // a JSON null read as null.
        mPushRegId = nullifyIfNull(jsonObject.optString(PUSH_REG_ID_KEY, null));
        mPushSenderId = nullifyIfNull(jsonObject.optString(PUSH_SENDER_ID_KEY, null));
        mIsKissTVEnabled = jsonObject.optBoolean(TV_ENABLED_KEY, false);
        mTVURL = nullifyIfNull(jsonObject.optString(TV_URL_KEY, null));
        mIsNotificationFull = jsonObject.optBoolean(NOTIFICATION_FULL_KEY, false);
        mIsPlaylistEnabled = jsonObject.optBoolean(PLAYLIST_ENABLED_KEY, false);
        mIsWebCamEnabled = jsonObject.optBoolean(WEBCAM_ENABLED_KEY, false);
        // Kept as the raw object, keyed by station id, and looked up on each getWebCamURL call.
        mWebCamURLs = jsonObject.optJSONObject(WEBCAM_URLS_KEY);
        JSONObject ads = jsonObject.optJSONObject(ADS_KEY);
        // A value under the ads key that is not a JSON object is treated the same as a missing
        // one.
        mFeatureAds = new AdsModel(ads != null ? ads : new JSONObject());
        mPages = new ArrayList<>();
        JSONArray pages = jsonObject.optJSONArray(PAGES_KEY);
        // A missing or non-array value gives an empty list; any element that is not an object
        // makes getJSONObject throw, which fails the whole parse.
        for (int i = 0; pages != null && i < pages.length(); i++) {
            mPages.add(new PageModel(pages.getJSONObject(i)));
        }
    }

    public String getPushRegId() {
        return mPushRegId;
    }

    public String getPushSenderId() {
        return mPushSenderId;
    }

    public boolean isKissTVEnabled() {
        return mIsKissTVEnabled;
    }

    public String getTVURL() {
        return mTVURL;
    }

    public boolean isNotificationFull() {
        return mIsNotificationFull;
    }

    /**
     * defaultValue answers when the server does not say.
     */
    public boolean isDownloadsEnabled(boolean defaultValue) {
        // Read from the kept JSON on each call rather than from a field, so the caller's default
        // answers whenever the key is absent, including in the all-off model.
        return getJSONObject().optBoolean(DOWNLOADS_ENABLED_KEY, defaultValue);
    }

    public boolean isPlaylistEnabled() {
        return mIsPlaylistEnabled;
    }

    public boolean isWebCamEnabled() {
        return mIsWebCamEnabled;
    }

    /**
     * The webcam of the given station, or null when it has none.
     */
    public String getWebCamURL(String stationId) {
        // A station missing from the map, or mapped to JSON null, gives null.
        return mWebCamURLs != null ? nullifyIfNull(mWebCamURLs.optString(stationId, null)) : null;
    }

    /**
     * Never null: no ads object gives one with no ad unit.
     */
    public AdsModel getFeatureAds() {
        return mFeatureAds;
    }

    /**
     * The drawer's pages, in order.
     */
    public List<PageModel> getPages() {
        return mPages;
    }
}
