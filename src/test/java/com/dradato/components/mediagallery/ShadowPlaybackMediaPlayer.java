package com.dradato.components.mediagallery;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part: Robolectric's MediaPlayer shadow has no playback parameters (getPlaybackParams
 * returns null), which a device's player always has. This one keeps the parameters set on it.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {

    /**
     * Starts at speed 1, so code that reads the speed before any set gets normal speed rather than
     * null.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Stored as given. getPlaybackParams returns this same object.
        this.params = params;
    }
}
