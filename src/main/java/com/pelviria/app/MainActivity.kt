package com.pelviria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelviria.app.databinding.ActivityMainBinding

/**
 * Launcher screen: notification access, monitoring on/off, a test message, a demo and the
 * log of messages that [PelviriaNotificationService] broadcasts while the screen is open.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val SOURCE_MAIN_ACTIVITY = "main_activity"
        private const val DEMO_MESSAGE = "Salut 👋 ! Ce soir on fête ton anniversaire 🎉🔥 J'ai hâte 😂 ❤️"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var player: PelviriaPlayer
    private lateinit var logAdapter: ArrayAdapter<String>

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val packageName = intent.getStringExtra(PelviriaNotificationService.EXTRA_PACKAGE)
            val text = intent.getStringExtra(PelviriaNotificationService.EXTRA_TEXT)
            logAdapter.add("$packageName : $text")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        player = PelviriaPlayer(this)

        logAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        binding.listLog.adapter = logAdapter
        ContextCompat.registerReceiver(
            this,
            notificationReceiver,
            IntentFilter(PelviriaNotificationService.ACTION_NOTIFICATION_RECEIVED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        binding.btnPermission.setOnClickListener { showPermissionDialog() }
        binding.btnTest.setOnClickListener {
            val message = binding.etTestMessage.text?.toString().orEmpty()
            if (message.isBlank()) {
                Toast.makeText(this, "Saisissez un message à lire", Toast.LENGTH_SHORT).show()
            } else {
                player.play(message)
            }
        }
        binding.btnDemo.setOnClickListener { player.play(DEMO_MESSAGE) }
        binding.switchEnabled.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ContextCompat.startForegroundService(
                    this,
                    PelviriaPlaybackService.startIntent(this, SOURCE_MAIN_ACTIVITY)
                )
            } else {
                startService(
                    Intent(this, PelviriaPlaybackService::class.java).apply {
                        action = PelviriaPlaybackService.ACTION_STOP_MONITORING
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val granted = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)
        binding.tvServiceStatus.text =
            if (granted) "Accès aux notifications : accordé" else "Accès aux notifications : non accordé"
        binding.switchEnabled.isChecked = PelviriaPlaybackService.isMonitoring(this)
    }

    override fun onDestroy() {
        unregisterReceiver(notificationReceiver)
        player.release()
        super.onDestroy()
    }

    private fun showPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_message)
            .setPositiveButton(R.string.grant_permission) { _, _ ->
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
