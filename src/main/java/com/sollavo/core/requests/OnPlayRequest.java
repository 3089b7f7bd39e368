package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the played show starts; its answer is the preroll to play first (a
 * PrerollModel with no audio URL when there is none).
 */
public class OnPlayRequest extends RecordEventRequest {

    public OnPlayRequest() {
        super("play", PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Override
    protected Model parseModel(JSONObject jsonObject) throws JSONException {
        return new PrerollModel(jsonObject);
    }
}
