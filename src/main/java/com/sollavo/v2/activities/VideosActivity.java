/*
 * Fills in the three NewsFeedActivity hooks for videos: the post collection type it shows, the
 * notification name string it uses and the drawer page type it belongs to.
 */
package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

/**
 * News feed screen that lists a video collection.
 */
public class VideosActivity extends NewsFeedActivity {

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }

    @Override
    protected String getNotificationType() {
        return "VIDEOS_POSTS_NOTIFICATION";
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }
}
