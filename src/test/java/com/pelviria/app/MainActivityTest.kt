package com.pelviria.app

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelviria.app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val binding = ActivityMainBinding.bind(
        activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    )
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    init {
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun statusTellsWhetherNotificationAccessIsGranted() {
        assertTrue(binding.tvServiceStatus.text.endsWith("non accordé"))
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PelviriaNotificationService::class.java).flattenToString()
        )
        activity.pause().resume()
        assertTrue(binding.tvServiceStatus.text.endsWith(": accordé"))
    }

    @Test
    fun permissionDialogOpensTheListenerSettingsOrCloses() {
        binding.btnPermission.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)

        binding.btnPermission.performClick()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertFalse(second.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun testMessageIsReadAndAnEmptyOneIsRefused() {
        binding.btnTest.performClick()
        looper.idle()
        assertEquals("Saisissez un message à lire", ShadowToast.getTextOfLatestToast())
        assertTrue(tts.spokenTextList.isEmpty())

        binding.etTestMessage.setText("Coucou 🔥")
        binding.btnTest.performClick()
        looper.idle()
        assertEquals(listOf("Coucou"), tts.spokenTextList)
    }

    @Test
    fun demoMixesTextAndEmojiSounds() {
        binding.btnDemo.performClick()
        looper.idle()
        assertEquals(listOf("Salut"), tts.spokenTextList)
    }

    @Test
    fun switchStartsAndStopsMonitoring() {
        binding.switchEnabled.isChecked = true
        assertEquals(PelviriaPlaybackService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
        binding.switchEnabled.isChecked = false
        assertEquals(PelviriaPlaybackService.ACTION_STOP_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun broadcastMessagesAppearInTheLog() {
        app.sendBroadcast(
            Intent(PelviriaNotificationService.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(PelviriaNotificationService.EXTRA_PACKAGE, "com.whatsapp")
                .putExtra(PelviriaNotificationService.EXTRA_TEXT, "On se voit ce soir ?")
        )
        looper.idle()
        assertEquals("com.whatsapp : On se voit ce soir ?", binding.listLog.adapter.getItem(0))
    }
}
