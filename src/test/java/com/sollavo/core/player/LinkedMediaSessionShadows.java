package com.sollavo.core.player;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Test support: under Robolectric a MediaController does not see what its MediaSession publishes.
 * These shadows hand a controller the metadata and playback state its session was last given, as
 * the platform does, so the notification MediaSessionUtils builds from its controller can be
 * checked. They are registered for every test in robolectric.properties (one configuration).
 */
public class LinkedMediaSessionShadows {

    // By session token: a session's controllers are made from that same token object.
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<MediaSession.Token, PlaybackState> STATES = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implements(MediaSession.class)
    public static class ShadowLinkedMediaSession extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(mSession.getSessionToken(), metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            STATES.put(mSession.getSessionToken(), state);
        }
    }

    @Implements(MediaController.class)
    public static class ShadowLinkedMediaController extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return METADATA.get(mController.getSessionToken());
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            return STATES.get(mController.getSessionToken());
        }
    }
}
