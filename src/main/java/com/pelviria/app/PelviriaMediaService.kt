/*
 * Exposes the app to media browser clients such as Android Auto as a single playable live-monitor
 * item backed by a media session. Transport commands from the session callback start or stop
 * PelviriaPlaybackService. Visible state and metadata are pushed through
 * PelviriaMediaSessionBridge, which gets this session on create and loses it on destroy. This
 * service itself only ever publishes paused or none.
 */
package com.pelviria.app

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

class PelviriaMediaService : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat

    override fun onCreate() {
        super.onCreate()

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the intent opens
        // MainActivity when the session UI is tapped.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        mediaSession = MediaSessionCompat(this, "PelviriaMediaService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            setCallback(
                object : MediaSessionCompat.Callback() {
                    override fun onPlay() {
                        ensurePlaybackServiceRunning()
                        // Publishes paused, not playing, after asking the playback service to
                        // start.
                        showIdleState(PlaybackStateCompat.STATE_PAUSED)
                    }

                    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                        if (mediaId == LIVE_MONITOR_ID) {
                            onPlay()
                        } else {
                            // Any other media ID falls through to the default callback.
                            super.onPlayFromMediaId(mediaId, extras)
                        }
                    }

                    override fun onPause() {
                        showIdleState(PlaybackStateCompat.STATE_PAUSED)
                    }

                    override fun onStop() {
                        showIdleState(PlaybackStateCompat.STATE_NONE)
                        // Monitoring stops through an ACTION_STOP_MONITORING intent sent to the
                        // playback service, after the session already shows none.
                        startService(
                            Intent(this@PelviriaMediaService, PelviriaPlaybackService::class.java).apply {
                                action = PelviriaPlaybackService.ACTION_STOP_MONITORING
                            }
                        )
                    }
                }
            )
            isActive = true
        }

        // Browser clients connect through this token, so it must be set during onCreate; the
        // bridge then mirrors state onto the same session.
        sessionToken = mediaSession.sessionToken
        PelviriaMediaSessionBridge.attachSession(mediaSession)
        showIdleState(PlaybackStateCompat.STATE_NONE)
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Any browser connection starts the playback service in the foreground, even before play
        // is pressed.
        ensurePlaybackServiceRunning()
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Only the root has children; any other ID gets an empty list.
        if (parentId != ROOT_ID) {
            result.sendResult(mutableListOf())
            return
        }

        val liveItem = MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder()
                .setMediaId(LIVE_MONITOR_ID)
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.android_auto_media_subtitle))
                .build(),
            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        )
        result.sendResult(mutableListOf(liveItem))
    }

    override fun onDestroy() {
        mediaSession.isActive = false
        PelviriaMediaSessionBridge.detachSession(mediaSession)
        mediaSession.release()
        super.onDestroy()
    }

    private fun ensurePlaybackServiceRunning() {
        ContextCompat.startForegroundService(
            this,
            PelviriaPlaybackService.startIntent(this, SOURCE_ANDROID_AUTO)
        )

        // A missing playback state counts as none; only none or stopped is raised to paused, so a
        // state already set, such as playing, is kept.
        val currentState = mediaSession.controller.playbackState?.state ?: PlaybackStateCompat.STATE_NONE
        if (currentState == PlaybackStateCompat.STATE_NONE || currentState == PlaybackStateCompat.STATE_STOPPED) {
            showIdleState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    private fun showIdleState(playbackState: Int) {
        // Title and subtitle are always the app name and the Android Auto subtitle string; only
        // the state varies.
        PelviriaMediaSessionBridge.update(
            state = playbackState,
            title = getString(R.string.app_name),
            subtitle = getString(R.string.android_auto_media_subtitle)
        )
    }

    companion object {
        private const val ROOT_ID = "pelviria_root"
        private const val LIVE_MONITOR_ID = "pelviria_live_monitor"
        private const val SOURCE_ANDROID_AUTO = "android_auto"
    }
}
