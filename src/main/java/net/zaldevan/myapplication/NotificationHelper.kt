package net.zaldevan.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Shared notification channel for member push notifications (API 26+).
 */
object NotificationHelper {

    const val CHANNEL_ID = "zaldevan_general"

    /**
     * Create the default channel. Call from [android.app.Application.onCreate] or before posting.
     * No-op on API below 26.
     */
    fun ensureDefaultChannel(context: Context) {
        // NotificationChannel does not exist before API 26, and no channel is needed there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val name = context.getString(R.string.notification_channel_name)
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        // Creating an existing channel id again updates only its name and keeps the user's channel
        // settings.
        manager.createNotificationChannel(channel)
    }
}
