/*
 * Static helpers that read the build's version name and check whether the active network is a
 * connected Wi-Fi one. They also hold the last known location, which RecordEventRequest sends as
 * lat and lon.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollavo.core.SollavoApplication;
import com.bralevio.v2.rc.BuildConfig;

public class Utils {

    private static Location sCurrentLocation;

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static boolean areWeWifi() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected, or when it is mobile or
        // any other type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The last known location, sent along with the playback events. Null until one is known.
     */
    public static Location getCurrentLocation() {
        return sCurrentLocation;
    }

    /**
     * Whatever is set here, null included, is read by the next event request.
     */
    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }
}
