package com.pelviria.app

import android.media.SoundPool
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PelviriaPlayerTest {

    private val player = PelviriaPlayer(RuntimeEnvironment.getApplication())
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val pool = shadowOf(
        PelviriaPlayer::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(player) as SoundPool
    )
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        // The system's part: the engine reports that it is ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun readsTextAndEmojiInOrderReportingStartAndStopOnce() {
        var started = 0
        var stopped = 0
        player.play("Salut 🔥 ça va 🦄 ?", { started++ }, { stopped++ })
        looper.idle()
        assertEquals(listOf("Salut"), tts.spokenTextList)

        pool.notifyResourceLoaded(R.raw.fire, true)
        looper.idle()
        assertTrue(pool.wasResourcePlayed(R.raw.fire))
        assertEquals(listOf("Salut"), tts.spokenTextList)

        looper.idleFor(Duration.ofMillis(600))
        assertEquals(listOf("Salut", "ça va"), tts.spokenTextList)
        // The unmapped 🦄 only pauses before the last text.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("Salut", "ça va", "?"), tts.spokenTextList)
        assertEquals(1, started)
        assertEquals(1, stopped)
        assertFalse(player.isPlaying())
    }

    @Test
    fun newPlayReplacesTheRunningOneAndStopEndsIt() {
        player.play("Un 🔥 deux")
        looper.idle()
        var stopped = 0
        player.play("Trois", onPlaybackStopped = { stopped++ })
        looper.idle()
        assertEquals(listOf("Un", "Trois"), tts.spokenTextList)
        assertEquals(1, stopped)

        pool.notifyResourceLoaded(R.raw.fire, true)
        player.play("Quatre 🔥 cinq")
        looper.idle()
        player.stop()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("Un", "Trois", "Quatre"), tts.spokenTextList)
    }
}
