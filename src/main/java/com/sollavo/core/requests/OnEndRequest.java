package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;

/**
 * Tells the server that the played show stopped, paused or failed (isError).
 */
public class OnEndRequest extends RecordEventRequest {

    public OnEndRequest(String extra, boolean isError) {
        super("end", PlaybackDataStore.getInstance().getPlayedShow());
        addParam("extra", extra);
        addParam("error", isError);
    }
}
