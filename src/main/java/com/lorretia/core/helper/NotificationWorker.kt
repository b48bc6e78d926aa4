/*
 * Runs as a WorkManager job: it turns the work's input data into one notification whose tap opens
 * MainActivity, makes sure the channel exists, posts the notification and reports success.
 */
package com.lorretia.core.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorretia.R
import com.lorretia.view.main.MainActivity

/**
 * Shows the notification scheduled by NotificationHandler on the "Default" channel; a tap opens
 * MainActivity.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity in the task
        // instead of stacking another copy on top.
        val intent = Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(applicationContext, "Default")
            .setSmallIcon(R.drawable.icon_active)
            .setContentTitle(inputData.getString("title"))
            .setContentText(inputData.getString("text"))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on; creating one with an id that already exists
        // leaves it in place, so this is safe to repeat before each notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // With no "id" in the data the id is 0, and a later notification with the same id replaces
        // the shown one.
        notificationManager.notify(inputData.getInt("id", 0), notification)
        return Result.success()
    }
}
