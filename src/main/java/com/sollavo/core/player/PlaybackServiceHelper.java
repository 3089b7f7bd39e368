/*
 * Sends playback commands to PlaybackService as intents and reads back its state through the
 * service's static instance. A static lastAction records the last command sent and shapes later
 * ones. A second PLAY is preceded by STOP, and RESUME is dropped right after a PLAY. The play
 * overloads take their stream URL, stream type, preroll and continuity flag from a ShowModel. Read
 * methods return neutral values, such as 0, INITIAL or false, when no service instance exists.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;

import java.util.EnumSet;

public class PlaybackServiceHelper {

    /**
     * Shared by every caller in the process. It holds the action constant of the most recent
     * command sent.
     */
    private static String lastAction;

    private static void play(Context context, String streamUrl, StreamingConsts.StreamType streamType, String prerollUrl, StreamingConsts.StreamType prerollType, boolean continuousStream, String source) {
        // A second PLAY in a row sends STOP first, so the service never receives two PLAY commands
        // without a stop between them. The played show is kept, since the caller may have just set it.
        if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
            stop(context, false);
        }

        lastAction = PlaybackService.ACTION_PLAY;
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
        intent.putExtra(PlaybackService.STREAM_TYPE_KEY, streamType.value);
        if (source != null) {
            intent.putExtra(PlaybackService.SOURCE_KEY, source);
        }
        // The preroll type is added only together with a preroll URL.
        if (prerollUrl != null) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
            intent.putExtra(PlaybackService.PREROLL_TYPE_KEY, prerollType.value);
        }
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, continuousStream);
        context.startService(intent);
    }

    public static void play(Context context, ShowModel show) {
        // In this overload any live show counts as a continuous stream.
        play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), show.isLive(), null);
    }

    public static void play(Context context, ShowModel show, String source) {
        // With a source, continuity also needs the show to be endless. For example, a live show
        // that is not endless plays with the flag false.
        boolean continuousStream = show.isEndless() && show.isLive();
        play(context, show.getStreamUrl(), show.getStreamUrlType(), show.getPrerollUrl(), show.getPrerollUrlType(), continuousStream, source);
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context) {
        ShowModel showModel = SollavoDataStore.getInstance().getCurrentShow();
        // The played show is stored even when it is null, which clears it. Nothing is sent when
        // there is no current show.
        PlaybackDataStore.getInstance().setPlayedShow(showModel);

        if (showModel != null) {
            play(context, showModel.getStreamUrl(), showModel.getStreamUrlType(), null, null, true, null);
        }
    }

    /**
     * Acts on the running service directly and does nothing if no instance exists. The stream type
     * is forced to HLS and continuity to false, whatever the show holds.
     */
    public static void changePlayedShow(ShowModel showModel) {
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            String streamUrl = showModel.getStreamUrl();
            StreamingConsts.StreamType streamType = StreamingConsts.StreamType.HLS;
            String prerollUrl = showModel.getPrerollUrl();
            StreamingConsts.StreamType prerollType = showModel.getPrerollUrlType();
            boolean continuousStream = false;

            playbackService.changePlayedParams(streamUrl, streamType, prerollUrl, prerollType, continuousStream);
        }
    }

    public static void resume(Context context) {
        // Skipped when the last command was PLAY. Otherwise lastAction becomes RESUME, and the
        // intent is sent only if the service reports PAUSED.
        if (lastAction == null || !lastAction.equals(PlaybackService.ACTION_PLAY)) {
            lastAction = PlaybackService.ACTION_RESUME;
            if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(PlaybackService.ACTION_RESUME);
                context.startService(intent);
            }
        }
    }

    public static void pause(Context context) {
        lastAction = PlaybackService.ACTION_PAUSE;
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PAUSE);
        context.startService(intent);
    }

    public static void stop(Context context) {
        stop(context, true);
    }

    public static void stop(Context context, boolean removeShowFromStore) {
        lastAction = PlaybackService.ACTION_STOP;
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_STOP);
        context.startService(intent);
        if (removeShowFromStore) {
            PlaybackDataStore.getInstance().setPlayedShow(null);
        }
    }

    /**
     * Returns 0 when no service instance exists. Otherwise it returns whatever the service
     * reports.
     */
    public static int getPosition() {
        int position = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if(playbackService != null) {
            position = playbackService.getPosition();
        }

        return position;
    }

    public static int getDuration() {
        int duration = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if(playbackService != null) {
            duration = playbackService.getDuration();
        }

        return duration;
    }

    public static PlaybackService.PlaybackState getPlaybackState() {
        PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            state = playbackService.getPlaybackState();

        }
        return state;

    }

    public static boolean isIdle() {
        PlaybackService.PlaybackState playbackState = getPlaybackState();
        // Paused, initial and error states all count as idle, so the player is idle when no
        // service exists.
        return EnumSet.of(PlaybackService.PlaybackState.PAUSED,
                PlaybackService.PlaybackState.INITIAL,
                PlaybackService.PlaybackState.ERROR).contains(playbackState);
    }

    public static boolean isPlayingPreroll() {
        PlaybackService playbackService = PlaybackService.getInstance();
        return playbackService != null && playbackService.isPlayingPreroll();
    }

    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }
}
