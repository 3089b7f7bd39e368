package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the YouTube player API's YouTubeIntents (not the real library): only
 * isYouTubeInstalled, which asks the package manager for the YouTube app.
 */
public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
