/*
 * Fills in the three NewsFeedActivity hooks for podcasts: the post collection type it shows, the
 * notification name string it uses and the drawer page type it belongs to.
 */
package com.sollavo.v2.activities;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;

/**
 * News feed screen that lists a podcast collection.
 */
public class PodcastsActivity extends NewsFeedActivity {

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }

    @Override
    protected String getNotificationType() {
        return "PODCASTS_POSTS_NOTIFICATION";
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }
}
