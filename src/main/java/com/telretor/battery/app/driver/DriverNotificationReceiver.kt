/*
 * Posts a notification described by broadcast extras, and makes a tap reopen MainActivity with the
 * notification id, a channel id and a source. The string id's hashCode is used both as the
 * notification id and as the PendingIntent request code, so a broadcast with a repeated id
 * replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its tap extras.
 */
package com.telretor.battery.app.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class DriverNotificationReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_CHANNEL_ID = "channelId"
        const val EXTRA_LOGICAL_CHANNEL_ID = "logicalChannelId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_SOURCE = "source"
        private const val DEFAULT_CHANNEL_ID = "driver.service.message"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a notification id is dropped, since that id keys both the
        // notification and its tap intent.
        val notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID) ?: return
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID) ?: DEFAULT_CHANNEL_ID
        val title = intent.getStringExtra(EXTRA_TITLE) ?: context.getString(R.string.app_name)
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel takes the title as its name; creating a channel whose id already exists only
        // updates that name.
        notificationManager.createNotificationChannel(
            NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            // The activity gets the logical channel id when present, otherwise the posting
            // channel, which defaults to driver.service.message.
            putExtra(EXTRA_CHANNEL_ID, intent.getStringExtra(EXTRA_LOGICAL_CHANNEL_ID) ?: channelId)
            putExtra(EXTRA_SOURCE, intent.getStringExtra(EXTRA_SOURCE) ?: "localNotification")
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId.hashCode(),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        notificationManager.notify(notificationId.hashCode(), notification)
    }
}
