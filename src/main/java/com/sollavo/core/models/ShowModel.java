/*
 * Parses a show's text fields and two flags from JSON; the tile constructor builds a small JSON
 * object and sends it down the same path. setIsLive and setEndless write both the field and the
 * JSON. getTense compares the clock with the start and end times, which millis parses as ISO 8601.
 * CREATOR rebuilds a show from a parcel through the private Parcel constructor.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

public class ShowModel extends Model {

    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String DESCRIPTION_KEY = "description";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String STREAM_KEY = "stream";
    private static final String STREAM_TYPE_KEY = "streamType";
    private static final String PREROLL_KEY = "preroll";
    private static final String PREROLL_TYPE_KEY = "prerollType";
    private static final String LIVE_KEY = "live";
    private static final String ENDLESS_KEY = "endless";
    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";

    private String mId;
    private String mName;
    private String mDescription;
    private String mSummary;
    private String mImageUrl;
    private String mStreamUrl;
    private String mStreamUrlType;
    private String mPrerollUrl;
    private String mPrerollUrlType;
    private boolean mIsLive;
    private boolean mIsEndless;
    private String mStartTime;
    private String mEndTime;
    private String mGetInTouch;

    public ShowModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public ShowModel(String title, String imageUrl, String time) throws JSONException {
        // JSONObject.put with a null value removes the key, so a null argument simply leaves that
        // field null. Such a show has no id.
        this(new JSONObject().put(NAME_KEY, title).put(IMAGE_URL_KEY, imageUrl).put(START_TIME_KEY, time));
    }

    private ShowModel(Parcel in) {
        // Within this class only CREATOR calls it.
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mId = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        mName = nullifyIfNull(jsonObject.optString(NAME_KEY, null));
        mDescription = nullifyIfNull(jsonObject.optString(DESCRIPTION_KEY, null));
        mSummary = nullifyIfNull(jsonObject.optString(SUMMARY_KEY, null));
        mImageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        mStreamUrl = nullifyIfNull(jsonObject.optString(STREAM_KEY, null));
        mStreamUrlType = nullifyIfNull(jsonObject.optString(STREAM_TYPE_KEY, null));
        mPrerollUrl = nullifyIfNull(jsonObject.optString(PREROLL_KEY, null));
        mPrerollUrlType = nullifyIfNull(jsonObject.optString(PREROLL_TYPE_KEY, null));
        // optBoolean gives false when the key is missing or cannot be read as a boolean.
        mIsLive = jsonObject.optBoolean(LIVE_KEY, false);
        mIsEndless = jsonObject.optBoolean(ENDLESS_KEY, false);
        mStartTime = nullifyIfNull(jsonObject.optString(START_TIME_KEY, null));
        mEndTime = nullifyIfNull(jsonObject.optString(END_TIME_KEY, null));
        mGetInTouch = nullifyIfNull(jsonObject.optString(GET_IN_TOUCH_KEY, null));
    }

    /**
     * The server's id; a show without one (built from a tile) is known by its name and start.
     */
    @Override
    protected String generateIdentifier() {
        // A show named N starting at S gets the identifier N@S. If both are null it becomes the
        // text null@null, so such shows share one identifier.
        return mId != null ? mId : mName + "@" + mStartTime;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    /**
     * Never null: a missing or unknown type is UNKNOWN.
     */
    public StreamingConsts.StreamType getStreamUrlType() {
        return enumValue(StreamingConsts.StreamType.class, mStreamUrlType, StreamingConsts.StreamType.UNKNOWN);
    }

    public String getPrerollUrl() {
        return mPrerollUrl;
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return enumValue(StreamingConsts.StreamType.class, mPrerollUrlType, StreamingConsts.StreamType.UNKNOWN);
    }

    public boolean isLive() {
        return mIsLive;
    }

    /**
     * Also written into the JSON, so a parcelled copy keeps it.
     */
    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
        try {
            // put replaces any earlier live value in the same JSON object the model reads from.
            getJSONObject().put(LIVE_KEY, isLive);
        } catch (JSONException e) {
            Logger.logE("Failed to store live flag", e);
        }
    }

    public boolean isEndless() {
        return mIsEndless;
    }

    public void setEndless(boolean isEndless) {
        mIsEndless = isEndless;
        try {
            // Same pattern as setIsLive: a failure to store is logged, and the field keeps the new
            // value.
            getJSONObject().put(ENDLESS_KEY, isEndless);
        } catch (JSONException e) {
            Logger.logE("Failed to store endless flag", e);
        }
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public String getGetInTouch() {
        return mGetInTouch;
    }

    /**
     * FUTURE before the start, PAST from the end on, ONGOING between them. A show missing either
     * time (and not already decided by the one it has) is ONGOING when live and PAST otherwise.
     */
    public DateHelper.Tense getTense() {
        // Example: start 10:00, end 11:00. At 09:59 the result is FUTURE; at 10:30 no early return
        // fires and both times are known, so it is ONGOING. At exactly 11:00 it is PAST, because
        // the end is exclusive.
        long now = System.currentTimeMillis();
        Long start = millis(mStartTime);
        Long end = millis(mEndTime);
        if (start != null && now < start) {
            return DateHelper.Tense.FUTURE;
        }
        if (end != null && now >= end) {
            return DateHelper.Tense.PAST;
        }
        if (start != null && end != null) {
            return DateHelper.Tense.ONGOING;
        }
        // Reached when one time is null and the other did not decide, e.g. only a start that has
        // passed.
        return mIsLive ? DateHelper.Tense.ONGOING : DateHelper.Tense.PAST;
    }

    /**
     * Gives null for an absent time and for one that fails to parse (logged), so getTense treats a
     * bad time like a missing one.
     */
    private static Long millis(String time) {
        if (time == null) return null;
        try {
            return DateHelper.iso8601.getCalendar(time).getTimeInMillis();
        } catch (ParseException e) {
            Logger.logE("Failed to parse show time " + time, e);
            return null;
        }
    }

    /**
     * The Parcelable creator Android uses to unparcel shows and arrays of them.
     */
    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {

        @Override
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
