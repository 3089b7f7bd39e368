/*
 * Connects the playback service to a MediaSessionCompat, system media controls and a foreground
 * media notification. Player state changes are mapped to a session playback state. The session
 * metadata (show or live song, buffering note, album art) is then rebuilt on a new background
 * thread, and the notification is posted from it. While a live show plays, this object listens to
 * the data store for the current show and the playing songs, and each update rebuilds the metadata
 * and notification. onStop sets a flag that keeps later notifications from being posted until
 * onPlay clears it, and onDestroy releases the session.
 */
package com.sollavo.core.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.HomeActivity;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;

/**
 * Registered with the data store only during live playback, so onModelFetched receives updates
 * only between onPlay and onPause or onStop.
 */
public class MediaSessionUtils implements DataStore.ModelsListener {
    private static final String TAG = "MediaSessionUtils";
    private static final int NOTIFICATION_ID = 9;
    private PlaybackService mPlaybackService;
    private MediaSessionCompat mMediaSession;
    private SongModel mCurrentSong;
    private ShowModel mCurrentShow;
    private boolean mIsSongLive;
    /**
     * Set by onStop and cleared by onPlay. Background threads still running when playback stops
     * check it in publishNotification and so post nothing.
     */
    private boolean mIsStopped;

    public MediaSessionUtils(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        mMediaSession = new MediaSessionCompat(playbackService, TAG);
        // Both flags let the session receive hardware media buttons and transport commands, which
        // MediaCallback sends back to the service.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaCallback());
    }

    public void onServiceHandleIntent(Intent intent) {
        // MediaButtonReceiver takes the KeyEvent from a media-button intent and hands it to this
        // session, which ends up in MediaCallback.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    public void onPlay() {
        Log.d(TAG, "onPlay");
        // Clearing the stop flag first lets the notifications that follow this play be posted
        // again.
        mIsStopped = false;
        mMediaSession.setActive(true);
        ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
        // Live data is subscribed to only for live shows. For anything else, mIsSongLive is
        // cleared so that a song kept from earlier live playback is not used in manageMetadata.
        if (showModel != null && showModel.isLive()) {
            SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } else {
            mIsSongLive = false;
        }
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        mMediaSession.setActive(false);
        // Pausing does not set mIsStopped, so a paused notification can still be posted, and
        // publishNotification then takes the service out of the foreground.
        SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION",
                "PLAYING_SONGS_NOTIFICATION");
    }

    public synchronized void onStop() {
        Log.d(TAG, "onStop");
        mIsStopped = true;
        // Passing true removes the notification as the service leaves the foreground. This method
        // is synchronized with publishNotification, so a post that is already running finishes
        // first and the next one sees the flag.
        mPlaybackService.stopForeground(true);
        mMediaSession.setActive(false);
        SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION",
                "PLAYING_SONGS_NOTIFICATION");
    }

    public synchronized void onDestroy() {
        Log.d(TAG, "onDestroy");
        // After this, mPlaybackService is null, and nothing in this class should be called again.
        mMediaSession.release();
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
    }

    public void onStateChanged(PlayerWrapper.State state) {
        Log.d(TAG, "onStateChanged: " + state);
        if (state == null) {
            // A null state is treated as STOPPED, which leads to onStop below.
            state = PlayerWrapper.State.STOPPED;
        }

        // Negative positions are clamped. For example, -1 reported before preparation becomes 0.
        long position = Math.max(mPlaybackService.getPosition(), 0);
        int playbackState = PlaybackStateCompat.STATE_NONE;
        long actions = 0;
        // PLAY is offered while paused and PAUSE while playing, each with STOP; no action in the
        // other states.
        switch (state) {
            case STOPPED:
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case PAUSED:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            case PREPARING:
                // PREPARING maps to BUFFERING. manageMetadata reads that state to add the
                // buffering text, and publishNotification skips the play or pause button while it
                // holds.
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case ERROR:
                playbackState = PlaybackStateCompat.STATE_ERROR;
                break;
            case STARTED:
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                actions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
        }

        // The state must be set before handleNotification, because the background thread reads it
        // back through the session controller.
        mMediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(playbackState, position, 1.0f)
                        .setActions(actions)
                        .build());

        if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
            // STOPPED tears down the foreground notification instead of rebuilding it.
            onStop();
        } else {
            handleNotification();
        }
    }

    @Override
    public void onModelFetched(String tag, Object model) {
        // The tag is ignored and the model type decides the field. Any other model type changes
        // nothing but still triggers a refresh.
        if (model instanceof ShowModel) {
            mCurrentShow = (ShowModel) model;
        } else if (model instanceof PlayingSongsModel) {
            mCurrentSong = ((PlayingSongsModel) model).getCurrentSong();
            mIsSongLive = ((PlayingSongsModel) model).getIsLive();
        }

        handleNotification();
    }

    @Override
    public void onModelFetchFailed(String tag, Throwable error) {
        // ignore
    }

    /**
     * Builds and sets the session metadata and returns true if a show was available. With no
     * played show it returns false and no notification is posted. The image is loaded
     * synchronously, so this method blocks on network input or output off the main thread.
     */
    private boolean manageMetadata() {
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        // For a live show, the show fetched from the data store replaces the played show so that
        // its name follows the schedule.
        if (mCurrentShow != null && playedShow != null && playedShow.isLive()) {
            playedShow = mCurrentShow;
        }

        if (playedShow == null) {
            return false;
        } else {
            String title = playedShow.getName();
            String description = null;
            String subtitle;
            String imageUrl;
            if (mMediaSession.getController().getPlaybackState() != null &&
                    mMediaSession.getController().getPlaybackState().getState() ==
                            PlaybackStateCompat.STATE_BUFFERING) {
                // While buffering, the localized "buffering" text takes the description slot. The
                // artist below fills it only when it is still empty.
                description = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
            }
            // Song data is used only for a live show whose latest song update was itself marked
            // live. Otherwise the show's description and image are used.
            if (playedShow.isLive() && mCurrentSong != null && mIsSongLive) {
                subtitle = mCurrentSong.getTitle();
                if (description == null) {
                    description = mCurrentSong.getArtist();
                }
                imageUrl = mCurrentSong.getImageUrl();
            } else {
                subtitle = playedShow.getDescription();
                imageUrl = playedShow.getImageUrl();
            }

            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);

            if (description != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description);
            }

            // Duration is added only for on-demand shows, and only when the service reports a
            // positive value.
            if (!playedShow.isLive()) {
                int duration = 0;
                if (mPlaybackService != null) {
                    duration = mPlaybackService.getDuration();
                }
                if (duration > 0) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                }
            }

            // Both callbacks set the metadata, so the session gets titles even when no image is
            // available. When the error drawable is null, there is simply no album art.
            Target imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap icon = bitmap.copy(bitmap.getConfig(), false);
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
                    mMediaSession.setMetadata(builder.build());
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (errorDrawable != null) {
                        Bitmap icon = ((BitmapDrawable) errorDrawable).getBitmap();
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
                    }
                    mMediaSession.setMetadata(builder.build());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // The current station's logo resource is Picasso's error image, so a failed load
            // normally still yields art through onBitmapFailed.
            RequestCreator requestCreator = Picasso.with(mPlaybackService).load(imageUrl)
                    .error(info.getLogoResourceId());

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                // should not happen, as manageMetadata() is called from a background thread
                requestCreator.into(imageTarget);
            } else {
                try {
                    // get() blocks until the image loads, which keeps the metadata complete before
                    // manageMetadata returns and the notification reads it.
                    Bitmap bitmap = requestCreator.get();
                    if (bitmap != null) {
                        // The bitmap is copied here, and onBitmapLoaded copies it again, so the
                        // metadata never holds the bitmap returned by Picasso.
                        imageTarget.onBitmapLoaded(bitmap.copy(bitmap.getConfig(), true), Picasso.LoadedFrom.MEMORY);
                    } else {
                        imageTarget.onBitmapFailed(null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    imageTarget.onBitmapFailed(null);
                }
            }
            return true;
        }
    }

    public void handleNotification() {
        // Each call starts a new thread, so several may run at once. The synchronized
        // publishNotification serialises the posting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (manageMetadata()) {
                    publishNotification();
                }
            }
        }).start();
    }

    private synchronized void publishNotification() {
        Log.d(TAG, "publishNotification()");
        // Threads that were started before onStop must not post the notification again.
        if (mIsStopped) {
            return;
        }

        MediaControllerCompat controller = mMediaSession.getController();
        // Reads back the metadata that manageMetadata just set. The library builds its description
        // from the display keys and the album art.
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mPlaybackService);
        notificationBuilder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Bitmap albumImage = description.getIconBitmap();
        // A recycled bitmap cannot be drawn, so it is left out of the large icon.
        if (albumImage != null && !albumImage.isRecycled()) {
            notificationBuilder.setLargeIcon(albumImage);
        }

        Intent openUI = new Intent(mPlaybackService, HomeActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens the home screen and clears any activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(mPlaybackService, 0, openUI, 0);

        boolean isPlaying = false;
        if (mPlaybackService != null) {
            isPlaying = mPlaybackService.isPlaying();
        }

        NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(isPlaying)
                .setCancelButtonIntent(createActionIntent(
                        KeyEvent.KEYCODE_MEDIA_STOP));

        PlaybackStateCompat playbackState = controller.getPlaybackState();
        if (playbackState != null) {
            int state = controller.getPlaybackState().getState();
            // The play or pause button is left out while buffering or with no state, and even then
            // only when the client feature flag asks for a full notification.
            if (state != PlaybackStateCompat.STATE_BUFFERING && state != PlaybackStateCompat.STATE_NONE) {
                android.support.v4.app.NotificationCompat.Action actionButton;
                if (SollavoDataStore.getInstance().getClientFeatures().isNotificationFull()){

                    if (isPlaying) {
                        String pause = LocaleUtils.getInstance().getString(mPlaybackService, R.string.pause);
                        actionButton = new NotificationCompat.Action(R.drawable.ic_player_pause, pause,
                            createActionIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
                    } else {
                        String play = LocaleUtils.getInstance().getString(mPlaybackService, R.string.play);
                        actionButton = new NotificationCompat.Action(R.drawable.ic_player_play, play,
                            createActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
                    }

                    notificationBuilder.addAction(actionButton);

                    // Index 0 is the only action added above, so the compact view shows that
                    // single button.
                    style.setShowActionsInCompactView(0);
                }
            }
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(mPlaybackService, R.color.accentDark));

            try {
                // An IllegalStateException from startForeground is logged, not thrown, so a failed
                // post does not crash the background thread.
                mPlaybackService.startForeground(NOTIFICATION_ID, notificationBuilder.build());
            } catch (IllegalStateException e) {
                Logger.logE(TAG + ": IllegalStateException");
            }

            // The notification is posted first and then the service leaves the foreground with
            // false, so paused, error or no-state notifications stay visible but can be dismissed.
            if (state == PlaybackStateCompat.STATE_PAUSED
                    || state == PlaybackStateCompat.STATE_ERROR
                    || state == PlaybackStateCompat.STATE_NONE) {
                try {
                    mPlaybackService.stopForeground(false);
                } catch (Exception e) {
                    Logger.logE(TAG + ": stopForeground caused Exception");
                }
            }
        } else {
            try {
                // With no playback state, nothing is posted, and only the foreground status is
                // dropped.
                mPlaybackService.stopForeground(false);
            } catch (Exception e) {
                Logger.logE(TAG + ": stopForeground caused Exception");
            }
        }
    }

    private PendingIntent createActionIntent(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Limiting the broadcast to this app's package makes only its own receiver get the key
        // event.
        intent.setPackage(mPlaybackService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Using the key code as request code gives each key its own PendingIntent. Intents that
        // differ only in extras would otherwise share one PendingIntent, and with it a single key
        // event.
        return PendingIntent.getBroadcast(mPlaybackService, keyCode, intent, 0);
    }

    /**
     * Transport commands from the system or hardware buttons go back through PlaybackServiceHelper
     * instead of acting on the player directly.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            PlaybackServiceHelper.resume(mPlaybackService);
        }

        @Override
        public void onPause() {
            super.onPause();
            PlaybackServiceHelper.pause(mPlaybackService);
        }

        @Override
        public void onStop() {
            super.onStop();
            PlaybackServiceHelper.stop(mPlaybackService, true);
        }
    }

    public static String actionToString(int actionCode) {
        switch (actionCode) {
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
        }
        // Codes not listed come back as their decimal text. For example, 5 gives "5".
        return Integer.toString(actionCode);
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
