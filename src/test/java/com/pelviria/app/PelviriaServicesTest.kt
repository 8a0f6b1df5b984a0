package com.pelviria.app

import android.content.ComponentName
import android.content.Intent
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PelviriaServicesTest {

    companion object {
        private const val CAR = "com.google.android.projection.gearhead"
    }

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val listener = Robolectric.buildService(PelviriaNotificationService::class.java).create().get()

    private fun post(packageName: String, text: String, groupSummary: Boolean = false) {
        val notification = NotificationCompat.Builder(app, "messages")
            .setContentTitle("Léa").setContentText(text).setGroup("chat").setGroupSummary(groupSummary).build()
        listener.onNotificationPosted(
            StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
        )
    }

    @Test
    fun supportedAppMessageIsBroadcastAndReadWithTheSessionShowingIt() {
        val shown = mutableListOf<String>()
        PelviriaMediaSessionBridge.attachSession(object : MediaSessionCompat(app, "test") {
            override fun setMetadata(metadata: MediaMetadataCompat?) {
                shown += "${controller.playbackState.state} ${metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}" +
                    " / ${metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)}"
            }
        })
        val playback = Robolectric.buildService(
            PelviriaPlaybackService::class.java, PelviriaPlaybackService.startIntent(app, "test")
        ).create().startCommand(0, 1)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        post("com.whatsapp", "Salut Léa")
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals(PelviriaNotificationService.ACTION_NOTIFICATION_RECEIVED, broadcast.action)
        assertEquals("com.whatsapp", broadcast.getStringExtra(PelviriaNotificationService.EXTRA_PACKAGE))
        playback.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        looper.idle()

        assertEquals(listOf("Salut Léa"), tts.spokenTextList)
        assertEquals(
            listOf(
                "${PlaybackStateCompat.STATE_PLAYING} ${app.getString(R.string.android_auto_reading_message_title)} / Léa",
                "${PlaybackStateCompat.STATE_PAUSED} ${app.getString(R.string.app_name)} / ${app.getString(R.string.android_auto_media_subtitle)}"
            ),
            shown.takeLast(2)
        )
    }

    @Test
    fun otherAppsGroupSummariesAndBlankTextsAreIgnored() {
        post("com.example.mail", "Bonjour")
        post("com.whatsapp", "Bonjour", groupSummary = true)
        post("com.whatsapp", "   ")
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopMonitoringEndsTheServiceAndLaterMessagesAreNotRead() {
        val playback = Robolectric.buildService(
            PelviriaPlaybackService::class.java, PelviriaPlaybackService.startIntent(app, "test")
        ).create().startCommand(0, 1)
        val service = shadowOf(playback.get())
        assertNotNull(service.lastForegroundNotification)
        assertTrue(PelviriaPlaybackService.isMonitoring(app))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        playback.get().onStartCommand(
            Intent(app, PelviriaPlaybackService::class.java).setAction(PelviriaPlaybackService.ACTION_STOP_MONITORING), 0, 2
        )
        assertFalse(PelviriaPlaybackService.isMonitoring(app))
        assertTrue(service.isStoppedBySelf)
        playback.get().onStartCommand(
            PelviriaPlaybackService.playMessageIntent(app, "Trop tard", "test", "com.whatsapp", null), 0, 3
        )
        looper.idle()
        assertTrue(tts.spokenTextList.isEmpty())

        playback.destroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun androidAutoBrowsesOneLiveItemAndItsControlsDriveMonitoring() {
        val media = Robolectric.buildService(PelviriaMediaService::class.java).create().get()
        val component = ComponentName(app, PelviriaMediaService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, media.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        fun lastStartedAction() = generateSequence { shadowOf(app).nextStartedService }.last().action
        var items = emptyList<MediaBrowserCompat.MediaItem>()
        lateinit var browser: MediaBrowserCompat
        browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
                    override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                        items = children
                    }
                })
            }
        }, null)
        browser.connect()
        looper.idle()

        val item = items.single()
        assertTrue(item.isPlayable)
        assertEquals(app.getString(R.string.app_name), item.description.title)
        assertEquals(app.getString(R.string.android_auto_media_subtitle), item.description.subtitle)
        assertEquals(PelviriaPlaybackService.ACTION_START_MONITORING, lastStartedAction())

        // The car's commands reach the session as the system delivers them, through its callback binder.
        val session = PelviriaMediaService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(media) as MediaSessionCompat
        val system = MediaSession::class.java.getDeclaredField("mCbStub")
            .apply { isAccessible = true }.get(session.mediaSession) as ISessionCallback
        fun send(command: ISessionCallback.() -> Unit): Int {
            system.command()
            looper.idle()
            return session.controller.playbackState.state
        }
        assertEquals(PlaybackStateCompat.STATE_NONE, send { onStop(CAR, 0, Process.myUid()) })
        assertEquals(PelviriaPlaybackService.ACTION_STOP_MONITORING, lastStartedAction())
        assertEquals(PlaybackStateCompat.STATE_PAUSED, send { onPlayFromMediaId(CAR, 0, Process.myUid(), item.mediaId, null) })
        assertEquals(PelviriaPlaybackService.ACTION_START_MONITORING, lastStartedAction())
        assertEquals(PlaybackStateCompat.STATE_NONE, send { onStop(CAR, 0, Process.myUid()) })
        assertEquals(PelviriaPlaybackService.ACTION_STOP_MONITORING, lastStartedAction())
        assertEquals(PlaybackStateCompat.STATE_PAUSED, send { onPause(CAR, 0, Process.myUid()) })
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, send { onPlay(CAR, 0, Process.myUid()) })
        assertEquals(PelviriaPlaybackService.ACTION_START_MONITORING, lastStartedAction())
    }
}
