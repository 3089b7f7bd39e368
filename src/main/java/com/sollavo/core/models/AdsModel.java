/*
 * Reads the native-ad settings from a JSON object: the ad unit and two placement integers.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native ads in the posts lists: the ad unit (none: no ads), and where they go.
 */
public class AdsModel extends Model {

    private static final String NATIVE_UNIT_ID_KEY = "nativeUnitId";
    private static final String ACTIVITY_NATIVE_FREQUENCY_KEY = "activityNativeFrequency";
    private static final String ACTIVITY_NATIVE_START_POSITION_KEY = "activityNativeStartPosition";

    private String mNativeUnitId;
    private int mActivityNativeFrequency;
    private int mActivityNativeStartPosition;

    public AdsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // A missing key and a JSON null both give null, which is how an ads object with no unit is
        // read.
        mNativeUnitId = nullifyIfNull(jsonObject.optString(NATIVE_UNIT_ID_KEY, null));
        // Missing or non-numeric values give 0; numeric strings are converted by optInt.
        mActivityNativeFrequency = jsonObject.optInt(ACTIVITY_NATIVE_FREQUENCY_KEY, 0);
        mActivityNativeStartPosition = jsonObject.optInt(ACTIVITY_NATIVE_START_POSITION_KEY, 0);
    }

    public String getNativeUnitId() {
        return mNativeUnitId;
    }

    public int getActivityNativeFrequency() {
        return mActivityNativeFrequency;
    }

    public int getActivityNativeStartPosition() {
        return mActivityNativeStartPosition;
    }
}
