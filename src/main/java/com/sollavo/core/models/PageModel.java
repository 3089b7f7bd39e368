/*
 * Parses one page entry into a type, a title and a content source; the type comes from an exact
 * key match, with UNKNOWN as the fallback.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the station's app (a drawer item): its type, title and the source of its content.
 */
public class PageModel extends Model {

    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SOURCE_KEY = "source";

    public enum Type {
        HOME("home"),
        ACTIVITY("activity"),
        SCHEDULE("schedule"),
        PODCAST("podcast"),
        VIDEOS("videos"),
        UNKNOWN("unknown");

        /**
         * The lower-case text the server sends for this type.
         */
        private final String mKey;

        Type(String key) {
            mKey = key;
        }

        /**
         * Null or unlisted keys give UNKNOWN.
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                // Case-sensitive, unlike enumValue in the base model, so "Home" gives UNKNOWN.
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private Type mType;
    private String mTitle;
    private String mSource;

    public PageModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // A JSON null arrives as the text "null", which matches no key and gives UNKNOWN.
        mType = Type.fromKey(jsonObject.optString(TYPE_KEY, null));
        mTitle = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        // A missing or JSON-null title or source reads as null.
        mSource = nullifyIfNull(jsonObject.optString(SOURCE_KEY, null));
    }

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSource() {
        return mSource;
    }
}
