/*
 * Started service that returns START_NOT_STICKY, so the system does not recreate it after killing
 * its process, and that stops itself as soon as the user removes the app's task.
 */
package com.lorretia.service.terminate

import android.app.Service
import android.content.Intent

class OnTerminateService : Service() {

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

}
