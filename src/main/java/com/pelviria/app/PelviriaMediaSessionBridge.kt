/*
 * Holds the one attached media session together with the last requested playback state, title and
 * subtitle, and pushes them to the session whenever either changes. All access goes through one
 * lock, so updates from any thread are serialized with attach and detach calls. An update made
 * while no session is attached is stored and then applied on the next attach.
 */
package com.pelviria.app

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

object PelviriaMediaSessionBridge {
    private val lock = Any()

    private var mediaSession: MediaSessionCompat? = null
    private var playbackState: Int = PlaybackStateCompat.STATE_NONE
    private var title: CharSequence = ""
    private var subtitle: CharSequence = ""
    private var playbackSpeed: Float = 0f

    fun attachSession(session: MediaSessionCompat) {
        synchronized(lock) {
            mediaSession = session
            applyLocked()
        }
    }

    fun detachSession(session: MediaSessionCompat) {
        synchronized(lock) {
            // Identity check, so a session that was already replaced does not clear the newer one.
            if (mediaSession === session) {
                mediaSession = null
            }
        }
    }

    fun update(state: Int, title: CharSequence, subtitle: CharSequence = "") {
        synchronized(lock) {
            playbackState = state
            // Speed is 1 only for STATE_PLAYING and 0 for every other state.
            playbackSpeed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
            this.title = title
            this.subtitle = subtitle
            applyLocked()
        }
    }

    /**
     * Caller must hold lock; with no session it returns, and the stored values wait for
     * attachSession.
     */
    private fun applyLocked() {
        val session = mediaSession ?: return
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                )
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, playbackSpeed)
                .build()
        )
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, LIVE_MONITOR_ID)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle.toString())
                .build()
        )
    }

    /**
     * Matches the live item ID used by PelviriaMediaService.
     */
    private const val LIVE_MONITOR_ID = "pelviria_live_monitor"
}
