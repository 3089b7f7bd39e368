package com.sollavo.core.player;

import android.media.AudioManager;

/**
 * Audio focus for the playback service, which hears the focus changes.
 */
public class CompatFroyo {

    private static AudioManager.OnAudioFocusChangeListener sListener;

    /**
     * Takes the running PlaybackService as the focus listener, so it is called after the service
     * has set its instance.
     */
    public static void createAudioFocus() {
        sListener = PlaybackService.getInstance();
    }

    public static int requestAudioFocus(AudioManager audioManager) {
        return audioManager.requestAudioFocus(sListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static int abandonAudioFocus(AudioManager audioManager) {
        return audioManager.abandonAudioFocus(sListener);
    }
}
