package com.pelviria.app

import android.content.*
import android.media.SoundPool
import android.media.session.*
import android.os.*
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.support.v4.media.*
import android.support.v4.media.session.MediaSessionCompat
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import com.pelviria.app.PelviriaPlaybackService.Companion.ACTION_START_MONITORING as START
import com.pelviria.app.PelviriaPlaybackService.Companion.ACTION_STOP_MONITORING as STOP
import com.pelviria.app.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PelviriaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started get() = generateSequence { shadowOf(app).nextStartedService?.action }.toList()
    private val screen by lazy { field<ActivityMainBinding>(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "binding") }

    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(0) }

    private fun <T> field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private fun post(sender: String, text: String) {
        val notification = NotificationCompat.Builder(app, "").setContentTitle("Léa").setContentText(text).build()
        Robolectric.buildService(PelviriaNotificationService::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(sender, sender, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0))
        idle()
    }

    @Test
    fun statusAndPermissionDialog() {
        assertEquals("Accès aux notifications : non accordé", screen.tvServiceStatus.text.toString())
        screen.btnPermission.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun testAndDemoMessagesAreReadAndAnEmptyOneIsRefused() {
        val tts = screen.let { tts() }
        screen.btnTest.performClick()
        assertEquals("Message vide", ShadowToast.getTextOfLatestToast())
        screen.etTestMessage.setText("Coucou 🔥")
        screen.btnTest.performClick()
        idle()
        screen.btnDemo.performClick()
        idle()
        assertEquals(listOf("Coucou", "Salut"), tts.spokenTextList)
    }

    @Test
    fun switchStartsAndStopsMonitoringAndTheLogListsMessages() {
        screen.switchEnabled.isChecked = true
        screen.switchEnabled.isChecked = false
        assertEquals(listOf(START, STOP), started)
        post("com.whatsapp", "On se voit ?")
        assertEquals("com.whatsapp : On se voit ?", screen.listLog.adapter.getItem(0))
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single().`package`)
    }

    @Test
    fun supportedMessagesAreReadOnTheSessionWhileMonitoringIsOn() {
        val shown = mutableListOf<String>()
        PelviriaMediaSessionBridge.attachSession(object : MediaSessionCompat(app, "car") {
            override fun setMetadata(m: MediaMetadataCompat?) {
                shown += "${controller.playbackState.state} ${m!!.description.title} ${m.description.subtitle}"
            }
        })
        val service = Robolectric.buildService(PelviriaPlaybackService::class.java).create().get()
        service.onStartCommand(PelviriaPlaybackService.startIntent(app, ""), 0, 1)
        val tts = tts()
        post("com.example.mail", "Bonjour")
        post("com.whatsapp", "Salut")
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(listOf<String>(), started)
        idle()
        assertEquals(listOf("3 Lecture d'un message Léa", "2 Pelviria Lecture des messages en direct"), shown.takeLast(2))
        service.onStartCommand(Intent(STOP), 0, 3)
        post("com.whatsapp", "Trop tard")
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 4)
        idle()
        assertEquals(listOf("Salut"), tts.spokenTextList)
        service.onDestroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun playerReadsSegmentsInOrderAndANewPlayOrStopEndsTheRunningOne() {
        val player = PelviriaPlayer(app)
        val tts = tts()
        val pool = shadowOf(field<SoundPool>(player, "soundPool"))
        var events = ""
        player.play("Salut 🔥 ça va 🇫🇷 ?", { assertSame(app.mainLooper, Looper.myLooper()); events += "started " }, { events += "stopped" })
        shadowOf(app.mainLooper).runOneTask()
        Thread { tts.utteranceProgressListener.onStart(ShadowTextToSpeech.getLastParams()!!.getString("utteranceId")) }.run { start(); join() }
        idle()
        pool.notifyResourceLoaded(R.raw.fire, true)
        idle(600)
        assertEquals(listOf("Salut", "ça va"), tts.spokenTextList)
        idle(200) // the unmapped flag, kept whole, only pauses
        assertTrue(pool.wasResourcePlayed(R.raw.fire))
        assertEquals("started stopped", events)
        player.play("Un 🔥 deux")
        idle()
        player.play("Trois 🔥 quatre")
        idle()
        player.play("Cinq 🔥 six")
        idle()
        player.stop()
        idle(2000)
        assertEquals(listOf("Salut", "ça va", "?", "Un", "Trois", "Cinq"), tts.spokenTextList)
    }

    @Test
    fun androidAutoBrowsesOneLiveItemAndItsControlsDriveMonitoring() {
        val media = Robolectric.buildService(PelviriaMediaService::class.java).create().get()
        val component = ComponentName(app, PelviriaMediaService::class.java)
        val browse = "android.media.browse.MediaBrowserService"
        shadowOf(app).setComponentNameAndServiceForBindService(component, media.onBind(Intent(browse)))
        var item: MediaBrowserCompat.MediaItem? = null
        lateinit var browser: MediaBrowserCompat
        browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() = browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(id: String, items: List<MediaBrowserCompat.MediaItem>) { item = items.single() }
            })
        }, null)
        browser.connect()
        idle()
        val it = item!!
        assertEquals("2 Pelviria Lecture des messages en direct [$browse, $START]", "${it.flags} ${it.description.title} ${it.description.subtitle} $started")
        // The car's commands, as the system delivers them to the session's callback binder.
        val session = field<MediaSessionCompat>(media, "mediaSession")
        val car = field<ISessionCallback>(session.mediaSession as MediaSession, "mCbStub")
        fun send(command: ISessionCallback.() -> Unit) = car.command().let { idle(); "${session.controller.playbackState.state} $started" }
        assertEquals(listOf("0 [$STOP]", "2 []", "2 [$START]"),
            listOf(send { onStop("", 0, 0) }, send { onPause("", 0, 0) }, send { onPlayFromMediaId("", 0, 0, it.mediaId, null) }))
    }
}
