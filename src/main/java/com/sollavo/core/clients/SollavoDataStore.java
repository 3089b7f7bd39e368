package com.sollavo.core.clients;

import android.content.Context;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The station's content. A getter returns the model it holds under its notification name and asks
 * the server when it holds none (or when forced), unless a request for that name is already under
 * way; each answer is held and announced under that name, and a failure is announced through
 * onModelFetchFailed. resend asks again with the last request made for a name.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    private static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    private static final String FEED_NOTIFICATION = "FEED_REQUEST_NOTIFICATION";
    private static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    private static final String POSTS_NOTIFICATION = "_POSTS_NOTIFICATION";

    private static SollavoDataStore sInstance;

    private final Context mContext;
    private final StationInfo mStationInfo;
    private final ClientFeaturesModel mNoClientFeatures;
    private final Map<String, Model> mModels = new HashMap<>();
    private final Map<String, ModelRequest> mRequests = new HashMap<>();
    // Names whose request is under way: a getter asking again meanwhile gets that answer.
    private final Set<String> mPending = new HashSet<>();

    private SollavoDataStore(Context context) {
        mContext = context;
        mStationInfo = new StationInfo(context.getString(R.string.station_name), R.drawable.station_logo);
        try {
            mNoClientFeatures = new ClientFeaturesModel(new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void init(Context context) {
        sInstance = new SollavoDataStore(context.getApplicationContext());
    }

    public static SollavoDataStore getInstance() {
        return sInstance;
    }

    public StationInfo getCurrentStationInfo() {
        return mStationInfo;
    }

    public String getCurrentStationId() {
        return mContext.getString(R.string.station_id);
    }

    /**
     * Never null: until the server's features are here, all features are off.
     */
    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(true);
    }

    /**
     * Null (or, with defaultIfMissing, features all off) until the server's features are here.
     */
    public ClientFeaturesModel getClientFeatures(boolean defaultIfMissing) {
        ClientFeaturesModel features = (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, false, new ModelRequest("features", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                return new ClientFeaturesModel(jsonObject);
            }
        });
        return features == null && defaultIfMissing ? mNoClientFeatures : features;
    }

    /**
     * The show on air. Asked again once the held one is over.
     */
    public ShowModel getCurrentShow() {
        ShowModel show = (ShowModel) mModels.get(CURRENT_SHOW_NOTIFICATION);
        boolean isOver = show != null && show.getTense() == DateHelper.Tense.PAST;
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, isOver, new ModelRequest("current_show", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                ShowModel current = new ShowModel(jsonObject);
                current.setIsLive(true);
                return current;
            }
        });
    }

    /**
     * Songs change all the time, so each call asks again.
     */
    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, true, new ModelRequest("playing_songs", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                return new PlayingSongsModel(jsonObject);
            }
        });
    }

    public FeedModel getFeed(String source) {
        return (FeedModel) get(FEED_NOTIFICATION + source, false, new ModelRequest("feed", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                return new FeedModel(jsonObject);
            }
        }.addParam("source", source));
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean force) {
        return (PostsModel) get(type.name() + POSTS_NOTIFICATION + source, force, new ModelRequest("posts", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                return new PostsModel(jsonObject);
            }
        }.addParam("type", type.name().toLowerCase(Locale.US)).addParam("source", source));
    }

    public ShowsModel getShows(boolean force, String source) {
        return (ShowsModel) get(SHOWS_NOTIFICATION + source, force, new ModelRequest("shows", false) {
            @Override
            protected Model parseModel(JSONObject jsonObject) throws JSONException {
                return new ShowsModel(jsonObject);
            }
        }.addParam("source", source));
    }

    /**
     * Sends the last request made for the notification again; nothing when none was made.
     */
    public void resend(String notification) {
        ModelRequest request = mRequests.get(notification);
        if (request != null) {
            request.send();
        }
    }

    private Model get(final String notification, boolean force, ModelRequest request) {
        Model model = mModels.get(notification);
        if ((model == null || force) && mPending.add(notification)) {
            request.setHandler(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    mPending.remove(notification);
                    mModels.put(notification, model);
                    notifyModelFetched(notification, model);
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String content) {
                    mPending.remove(notification);
                    notifyModelFetchFailed(notification, error);
                }
            });
            mRequests.put(notification, request);
            request.send();
        }
        return model;
    }
}
