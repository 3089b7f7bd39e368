package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player API's YouTubeInitializationResult (not the real library): the
 * one failure the stand-in player reports, the YouTube app being absent.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
