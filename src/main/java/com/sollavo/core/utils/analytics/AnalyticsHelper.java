/*
 * Each report method builds one debug line from its arguments and passes it to Logger.logD, so
 * reports show in logcat under the app's tag. Open and close methods come in pairs for home tiles,
 * post lists, posts and web screens, and none of them keeps state or returns anything.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.Logger;

/**
 * Stand-in for the analytics reporter: there is no analytics service here, so each report is
 * only logged.
 */
public class AnalyticsHelper {

    /**
     * Type and position are written as their string forms; for example, a tile at position 2 logs
     * a line ending in "at 2".
     */
    public static void reportOpenHomeTile(TileModel.Type type, int position) {
        Logger.logD("Analytics: open home tile " + type + " at " + position);
    }

    public static void reportCloseHomeTile() {
        Logger.logD("Analytics: close home tile");
    }

    public static void reportOpenPostsActivity(PostsModel.Type type) {
        Logger.logD("Analytics: open posts " + type);
    }

    public static void reportClosePostsActivity(PostsModel.Type type) {
        Logger.logD("Analytics: close posts " + type);
    }

    public static void reportOpenPostWithType(PostModel.Type type, int position) {
        Logger.logD("Analytics: open post " + type + " at " + position);
    }

    public static void reportClosePost() {
        Logger.logD("Analytics: close post");
    }

    public static void reportOpenWebActivity(String url) {
        Logger.logD("Analytics: open web " + url);
    }

    public static void reportCloseWebActivity() {
        Logger.logD("Analytics: close web");
    }
}
