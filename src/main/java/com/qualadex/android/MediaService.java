/*
 * Runs as a media session service. onCreate builds one ExoPlayer, wraps it in the session handed
 * to every controller, and points the notification provider at the player channel. onTaskRemoved
 * decides whether the service outlives the app's task, and onDestroy releases the player and the
 * session.
 */
package com.qualadex.android;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Plays audio and video attachments: owns the player and its media session, which the player
 * screen drives through a MediaController. Playback notifications use the player channel.
 */
public class MediaService extends MediaSessionService {

    private MediaSession mMediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
        // Passing true lets the player manage audio focus, and noisy-audio handling pauses
        // playback when output becomes noisy, for instance when headphones are unplugged.
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        mMediaSession = new MediaSession.Builder(this, player).build();
        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(NotificationHelper.NotificationChannels.PLAYER)
                .setChannelName(R.string.notification_channel_player)
                .build());
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, with no per-caller check.
        return mMediaSession;
    }

    /**
     * Stops with the app's task unless something is playing.
     */
    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        Player player = mMediaSession.getPlayer();
        // Stops if playback is paused, the playlist is empty or playback has ended; only active
        // playback keeps the service alive.
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0 || player.getPlaybackState() == Player.STATE_ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Debug.v();
        mMediaSession.getPlayer().release();
        mMediaSession.release();
        mMediaSession = null;
        super.onDestroy();
    }
}
