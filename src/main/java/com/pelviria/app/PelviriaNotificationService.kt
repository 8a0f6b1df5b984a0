/*
 * Listens for posted notifications from a fixed set of messaging apps and forwards each new
 * message text for playback. A notification passes only if its package is listed, it is not a
 * group summary, and its extras hold non-blank text. The text is then broadcast inside the app and
 * also sent to PelviriaPlaybackService as a foreground start. Removals and lifecycle events are
 * only logged or ignored.
 */
package com.pelviria.app

import android.app.Notification
import android.content.Intent
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Notification listener that watches for incoming messages from
 * supported messaging apps and forwards their text to [PelviriaPlaybackService]
 * for emoji-to-sound mapping.
 */
class PelviriaNotificationService : NotificationListenerService() {

    companion object {
        private const val TAG = "PelviriaService"
        const val ACTION_NOTIFICATION_RECEIVED = "com.pelviria.NOTIFICATION_RECEIVED"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_TEXT = "text"

        private const val SOURCE_NOTIFICATION = "notification_listener"

        /**
         * Exact package-name matches only; a message from any other app is dropped at the first
         * filter.
         */
        private val SUPPORTED_PACKAGES = setOf(
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.samsung.android.messaging",
            "com.facebook.orca",
            "com.facebook.mlite",
        )
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "PelviriaNotificationService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "PelviriaNotificationService destroyed")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d(TAG, "Notification listener connected")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.d(TAG, "Notification listener disconnected")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return

        val packageName = sbn.packageName
        if (packageName !in SUPPORTED_PACKAGES) return

        val notification = sbn.notification ?: return

        // Skip group summary notifications — these aggregate multiple messages
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val extras = notification.extras ?: return
        // Title may be null and is passed on as such; only the text is required.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()
            ?: return

        // Text that is empty or all whitespace after trimming is not forwarded.
        if (text.isBlank()) return

        Log.d(TAG, "New message from $packageName: \"$text\"")

        // Broadcast the received message text
        val intent = Intent(ACTION_NOTIFICATION_RECEIVED).apply {
            // setPackage limits delivery to receivers in this app.
            setPackage(applicationContext.packageName)
            putExtra(EXTRA_PACKAGE, packageName)
            putExtra(EXTRA_TEXT, text)
        }
        // The broadcast and the service start are independent; both happen for every accepted
        // notification.
        sendBroadcast(intent)

        // Route directly to the playback service
        val playbackIntent = PelviriaPlaybackService.playMessageIntent(
            applicationContext, text, SOURCE_NOTIFICATION, packageName, title
        )
        // startForegroundService is needed because the listener may start the service while the
        // app is in the background.
        ContextCompat.startForegroundService(applicationContext, playbackIntent)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Not used — we only react to new messages.
    }
}
