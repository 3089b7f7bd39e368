package com.sollavo.core.requests;

import android.location.Location;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Utils;

/**
 * Tells the server of a playback event: POST events/&lt;event&gt; with the station, the show and,
 * when known, the location.
 */
public class RecordEventRequest extends ModelRequest {

    protected RecordEventRequest(String event, ShowModel show) {
        super("events/" + event, true);
        addParam("station", SollavoDataStore.getInstance().getCurrentStationId());
        if (show != null) {
            addParam("show", show.getName());
            addParam("stream", show.getStreamUrl());
            addParam("live", show.isLive());
        }
        Location location = Utils.getCurrentLocation();
        if (location != null) {
            addParam("lat", location.getLatitude());
            addParam("lon", location.getLongitude());
        }
    }

    /**
     * delta: the change of the music volume in steps, e.g. +3.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int delta) {
        RecordEventRequest request = new RecordEventRequest("volume", show);
        request.addParam("delta", delta);
        return request;
    }
}
