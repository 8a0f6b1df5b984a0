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

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var player: PelviriaPlayer
    private lateinit var logAdapter: ArrayAdapter<String>

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logAdapter.add("${intent.getStringExtra(PelviriaNotificationService.EXTRA_PACKAGE)} : ${intent.getStringExtra(PelviriaNotificationService.EXTRA_TEXT)}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        player = PelviriaPlayer(this)
        logAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        binding.listLog.adapter = logAdapter
        val filter = IntentFilter(PelviriaNotificationService.ACTION_NOTIFICATION_RECEIVED)
        ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        binding.btnPermission.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_message)
                .setPositiveButton(R.string.grant_permission) { _, _ ->
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        binding.btnTest.setOnClickListener {
            val message = binding.etTestMessage.text.toString()
            if (message.isBlank()) {
                Toast.makeText(this, "Message vide", Toast.LENGTH_SHORT).show()
            } else {
                player.play(message)
            }
        }
        binding.btnDemo.setOnClickListener { player.play("Salut 👋 ! On fête ça 🎉🔥") }
        binding.switchEnabled.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ContextCompat.startForegroundService(this, PelviriaPlaybackService.startIntent(this, "main_activity"))
            } else {
                startService(Intent(this, PelviriaPlaybackService::class.java).setAction(PelviriaPlaybackService.ACTION_STOP_MONITORING))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val granted = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)
        binding.tvServiceStatus.text = "Accès aux notifications : " + if (granted) "accordé" else "non accordé"
        binding.switchEnabled.isChecked = PelviriaPlaybackService.isMonitoring(this)
    }

    override fun onDestroy() {
        unregisterReceiver(notificationReceiver)
        player.release()
        super.onDestroy()
    }
}
