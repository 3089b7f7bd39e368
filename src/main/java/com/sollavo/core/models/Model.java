package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON models. A model keeps the JSON it was read from, so a parcel carries the JSON
 * text and the receiving side parses it again. Two models are equal when they are of the same
 * class and have the same identifier.
 */
public abstract class Model implements Parcelable {

    private JSONObject mJSONObject;

    public Model(JSONObject jsonObject) throws JSONException {
        setJSONObject(jsonObject);
    }

    protected Model(Parcel in) {
        String json = in.readString();
        try {
            setJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logE("Failed to read model from parcel: " + json, e);
        }
    }

    /**
     * Subclasses read their fields here, after calling super. Their fields must not have
     * initializers: the constructor calls this before those would run.
     */
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /**
     * By default the whole JSON text, so lists compare equal only when their content is the same.
     */
    protected String generateIdentifier() {
        return mJSONObject != null ? mJSONObject.toString() : null;
    }

    /**
     * optString gives the text "null" for a JSON null; this turns it into a real null.
     */
    protected static String nullifyIfNull(String value) {
        return "null".equals(value) ? null : value;
    }

    /**
     * The constant of type whose name is name, in any case; fallback when none is.
     */
    protected static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return fallback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        String identifier = generateIdentifier();
        return identifier != null && identifier.equals(((Model) o).generateIdentifier());
    }

    @Override
    public int hashCode() {
        String identifier = generateIdentifier();
        return identifier != null ? identifier.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJSONObject.toString());
    }
}
