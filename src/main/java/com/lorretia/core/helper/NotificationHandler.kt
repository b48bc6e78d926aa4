package com.lorretia.core.helper

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.koin.core.KoinComponent
import org.koin.core.get
import java.util.concurrent.TimeUnit

/**
 * Schedules a local notification through WorkManager; NotificationWorker shows the "title" and
 * "text" of the data under its "id" once the delay (ms) has passed.
 */
object NotificationHandler : KoinComponent {

    fun scheduleNotification(delay: Long, data: Data, tag: String) {
        val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag(tag)
            .build()
        WorkManager.getInstance(get<Context>()).enqueue(request)
    }
}
