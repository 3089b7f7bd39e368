package com.sollavo.core.ui.ads;

/**
 * A plain stand-in for the ads manager: no ad service is reached here. It only tells the playback
 * service how long to rest between two prerolls.
 */
public class AdsManager {

    // The rest time between two prerolls.
    private static final long AD_TIME_INTERVAL = 5 * 60 * 1000; // in ms

    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }
}
