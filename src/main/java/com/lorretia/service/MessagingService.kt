/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity when tapped. onMessageReceived copies the message's "screen_id" data value into the
 * launch intent, wraps that intent in a PendingIntent, and builds the notification from the
 * message's title and body. It then makes sure the "Default" channel exists on Android 8.0 and
 * later and posts the notification. Every message is posted with notification id 0, so a newer
 * message replaces one that is still shown.
 */
package com.lorretia.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lorretia.R
import com.lorretia.view.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed instead of another copy being stacked on top.
        val notificationIntent = Intent(this, MainActivity::class.java)
            .apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The lookup yields null when the data payload has no "screen_id" key, and the
                // extra is then stored as null.
                putExtra("screen_id", remoteMessage.data["screen_id"])
            }

        // FLAG_ONE_SHOT lets this intent be used only once; FLAG_IMMUTABLE is required from API 31.
        // FLAG_UPDATE_CURRENT puts this message's extras into a pending intent still unused.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // This is null for data-only messages, so the title and body set below are then null as
        // well.
        val notification = remoteMessage.notification

        val notificationBuilder =
            NotificationCompat
                .Builder(this, "Default")
                .apply {
                    setSmallIcon(R.drawable.icon_active)
                    setContentTitle(notification?.title)
                    setContentText(notification?.body)

                    setAutoCancel(true)

                    setContentIntent(pendingIntent)
                }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26; creating a channel whose id is already
        // registered does not add a second one, so repeating this for every message is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(
                    "Default",
                    "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        notificationManager.notify(0, notificationBuilder.build())
    }

}
