/*
 * Turns one feed entry (a JSON object with an outer id and a nested "item" object) into a tile's
 * display data: texts, image and thumbnail sizes, click target, an optional show and timing
 * values. setJSONObject reads every field once, and the getters then derive what a tile shows from
 * them. getType maps the raw type string to the Type enum, and that enum decides the fallback
 * title and subtitle. The tile's calendar is parsed from the time string on first use and then
 * cached.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw type string is kept as it was read, and each getType call maps it again, so a type
 * string that matches no constant always comes back as UNKNOWN.
 */
public class TileModel extends Model {

    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_CLICK_URL_KEY = "clickUrl";
    private static final String TILE_SHOW_KEY = "show";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_ID_KEY = "id";
    private static final String TILE_TIME_KEY = "time";
    private static final String TILE_ITEM_KEY = "item";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_MAX_TIME_KEY="maxTimeToShow";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_SOURCE_KEY = "source";
    private static final String TILE_PACKAGENAME_KEY = "packageName";

    /**
     * Three hours in milliseconds. It is used as maxShowTime when the item has no maxTimeToShow,
     * and that value is then passed to DateHelper.relativeDate for social tiles.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);

    private String id;
    private String name;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String type;
    /**
     * Taken from the nested item's "id". The tile id comes from the outer object's "id", so the
     * two can differ.
     */
    private String newsFeedId;
    private String thumbnailUrl;
    private ShowModel showModel;
    private String clickUrl;
    private boolean endless;
    private long maxShowTime;
    private double imageWidth;
    private double imageHeight;
    private double thumbnailWidth;
    private double thumbnailHeight;
    private String time;
    /**
     * Lazy cache filled by getCalendar. It stays null until a non-null time string has been parsed
     * once.
     */
    private Calendar calendar;
    private String page;
    private String source;
    private String packageName;

    /**
     * Public and mutable, and never written by this class, so its value is whatever the caller
     * assigns.
     */
    public int visualIndex;

    @Override
    protected String generateIdentifier() {
        return id;
    }

    public TileModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // getJSONObject throws JSONException when "item" is missing or is not an object, so the
        // whole parse fails. Every other key below is optional.
        JSONObject itemJsonObject = jsonObject.getJSONObject(TILE_ITEM_KEY);
        id = nullifyIfNull(jsonObject.optString(TILE_ID_KEY, null));
        this.type = nullifyIfNull(itemJsonObject.optString(TILE_TYPE_KEY, null));
        this.title = nullifyIfNull(itemJsonObject.optString(TILE_TITLE_KEY, null));
        // When the key is absent, endless defaults to true, not false, and ShowModel receives the
        // same value.
        endless = itemJsonObject.optBoolean(TILE_ENDLESS_KEY, true);
        this.name = nullifyIfNull(itemJsonObject.optString(TILE_NAME_KEY, null));
        this.subtitle = nullifyIfNull(itemJsonObject.optString(TILE_SUBTITLE_KEY, null));
        // Subtitle falls back to the title, so a tile without a subtitle repeats its title in
        // getTileSubtitle's default branch.
        if (this.subtitle == null) {
            this.subtitle = this.title;
        }
        this.time = nullifyIfNull(itemJsonObject.optString(TILE_TIME_KEY, null));
        this.imageUrl = nullifyIfNull(itemJsonObject.optString(TILE_IMAGE_URL_KEY));
        this.imageWidth = itemJsonObject.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        this.imageHeight = itemJsonObject.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        this.clickUrl = nullifyIfNull(itemJsonObject.optString(TILE_CLICK_URL_KEY, null));
        this.newsFeedId = nullifyIfNull(itemJsonObject.optString(TILE_ID_KEY, null));
        this.thumbnailUrl  = nullifyIfNull(itemJsonObject.optString(TILE_THUMB_URL, null));
        this.thumbnailHeight = itemJsonObject.optDouble(TILE_THUMB_HEIGHT, 0);
        this.thumbnailWidth = itemJsonObject.optDouble(TILE_THUMB_WIDTH, 0);
        // A missing maxTimeToShow gives DEF_MAX_TIME, so the value is never left at zero just
        // because the key is absent.
        this.maxShowTime = itemJsonObject.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // Unlike the other strings, page and source skip nullifyIfNull and keep whatever optString
        // returned.
        this.page = itemJsonObject.optString(TILE_PAGE_KEY, null);
        this.source = itemJsonObject.optString(TILE_SOURCE_KEY, null);
        // A ShowModel exists only when "show" is present, so getShow returns null otherwise. It is
        // live only when the type string equals "livestream" exactly.
        JSONObject showJsonObject = itemJsonObject.optJSONObject(TILE_SHOW_KEY);
        if (showJsonObject != null) {
            this.showModel = new ShowModel(showJsonObject);
            this.showModel.setIsLive(Type.STREAM.stringValue.equals(this.type));
            this.showModel.setEndless(this.endless);
        }
        this.packageName = nullifyIfNull(itemJsonObject.optString(TILE_PACKAGENAME_KEY, null));
    }

    public Type getType() {
        return Type.typeForString(type);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Title resolution: a non-empty name wins. Otherwise the title comes from the type's localized
     * label, a relative-date string for social types, or the item title for STORY.
     */
    public String getTileTitle(Context context) {
        String title;
        if (!TextUtils.isEmpty(this.name))
            title = this.name;
        else {
            Type type = getType();
            // UNKNOWN shares the story label resource, so an unrecognised type still yields a
            // readable label.
            title = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
            switch (type) {
                case TWITTER:
                case FACEBOOK:
                case INSTAGRAM:
                    // The localized label goes to relativeDate together with the cached calendar,
                    // one-hour granularity, abbreviated flags and this tile's maxShowTime. The
                    // calendar is null when the item had no time.
                    title = DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL, getMaxShowTime(), title);
                    break;
                case STORY: {
                    // For STORY the item title replaces the label, and that title can be null.
                    title = getTitle();
                    break;
                }
            }
        }
        return title;
    }

    public String getTileSubtitle() {
        String subtitle;
        Type type = getType();
        // Social tiles use the item title as subtitle, because their heading comes from
        // getTileTitle. Other types use subtitle, which setJSONObject already filled with the
        // title when it was absent.
        switch (type) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                subtitle = getTitle();
                break;

            default:
                subtitle = getSubtitle();
                break;
        }
        return subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return time;
    }

    public Calendar getCalendar() {
        // Parses only once. A ParseException caches the current time instead, while a null time
        // string leaves the cache null, so parsing is tried again on the next call.
        if (this.calendar == null){
            if (getTime() != null) {
                try {
                    calendar = DateHelper.calendar(getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                    calendar = Calendar.getInstance();
                }
            }
        }
        return calendar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The cast truncates. For example, 320.7 becomes 320.
     */
    public int getImageHeight() {
        return (int) imageHeight;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public double getImageRatio(double defaultVal) {
        // Width 1600 and height 900 give about 1.78. If either side is 0, as it is when a key was
        // missing, defaultVal is returned to avoid dividing by zero or returning 0.
        if (imageWidth == 0 || imageHeight == 0) return defaultVal;
        return imageWidth / imageHeight;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return this.id;
    }

    public boolean isEndless() {
        return endless;
    }

    public String getThumbnailUrlOrDefault() {
        // Falls back to the full image URL when the item has no thumbnail URL.
        return this.thumbnailUrl != null ? this.thumbnailUrl : this.imageUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public double getThumbnailHeight() {
        // A zero thumbnail height means the key was missing, so the image height is used. For
        // example, 0 and 900 give 900.
        return this.thumbnailHeight != 0 ? this.thumbnailHeight : this.imageHeight;
    }

    public double getThumbnailWidth() {
        return this.thumbnailWidth != 0 ? this.thumbnailWidth : this.imageWidth;
    }

    /**
     * Unlike getThumbnailHeight() and getThumbnailWidth(), this does not fall back to the image
     * size. If either thumbnail dimension is 0, the default is returned.
     */
    public double getThumbnailRatio(double defaultVal) {
        if (thumbnailWidth == 0 || thumbnailHeight == 0) return defaultVal;
        return thumbnailWidth / thumbnailHeight;
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getPackageName(){
        return this.packageName;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getSource() {
        return source;
    }

    public PageModel.Type getPageType() {
        // The raw page string, possibly null, is mapped by PageModel.Type.fromKey.
        return PageModel.Type.fromKey(this.page);
    }

    /**
     * Each constant pairs the exact feed string with the string resource for its fallback tile
     * title.
     */
    public enum Type {
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp",R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;
        int titleResId;

        Type(String stringValue, int titleResId) {
            this.titleResId = titleResId;
            this.stringValue = stringValue;
        }

        /**
         * The comparison is exact and case-sensitive, and the scan stops at the first match. null
         * or any unmatched string returns UNKNOWN, for example "instagram" in lower case.
         */
        public static Type typeForString(String typeString) {
            for (Type type : Type.values()) {
                if (type.stringValue.equals(typeString)) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Restores only what Model reads from the parcel. No TileModel field is read here.
     */
    private TileModel(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild TileModel instances and arrays from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {

        @Override
        public TileModel createFromParcel(Parcel in) {
            return new TileModel(in);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

}
