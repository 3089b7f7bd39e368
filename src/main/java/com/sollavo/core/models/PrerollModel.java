/*
 * Keeps a preroll's audio URL and type as strings, each null when absent. The type becomes a
 * StreamType only when asked for, through enumValue with UNKNOWN as the given fallback.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a play request: the preroll to play first, or none (no audioUrl).
 */
public class PrerollModel extends Model {

    private static final String AUDIO_URL_KEY = "audioUrl";
    private static final String AUDIO_TYPE_KEY = "audioType";

    private String mAudioUrl;
    private String mAudioType;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // The null fallback of optString makes an absent key null before nullifyIfNull sees it.
        mAudioUrl = nullifyIfNull(jsonObject.optString(AUDIO_URL_KEY, null));
        mAudioType = nullifyIfNull(jsonObject.optString(AUDIO_TYPE_KEY, null));
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public StreamingConsts.StreamType getAudioType() {
        // Converted on every call, so the stored text is never changed.
        return enumValue(StreamingConsts.StreamType.class, mAudioType, StreamingConsts.StreamType.UNKNOWN);
    }
}
