/*
 * Holds PostModel objects built from the "posts" array of a JSON object. Each setJSONObject call
 * replaces the list with a new one, so a missing or non-array key gives an empty list rather than
 * null.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PostsModel extends Model {

    private static final String POSTS_KEY = "posts";

    public enum Type {
        NEWSFEED, PODCASTS, VIDEOS
    }

    private ArrayList<PostModel> mPosts;

    public PostsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        mPosts = new ArrayList<>();
        JSONArray posts = jsonObject.optJSONArray(POSTS_KEY);
        for (int i = 0; posts != null && i < posts.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which ends the
            // whole parse.
            mPosts.add(new PostModel(posts.getJSONObject(i)));
        }
    }

    /**
     * Returns the list itself, not a copy, so a caller's change to it shows here.
     */
    public ArrayList<PostModel> getPosts() {
        return mPosts;
    }
}
