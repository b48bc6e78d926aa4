package com.lorretia.countdown

import android.os.CountDownTimer
import app.ext.formatDuration
import java.util.Date

class Countdown {

    private var timer: CountDownTimer? = null
    /**
     * A running clock that starts at startMillis and follows the time left each tick reports.
     */
    private var elapsedMillis: Long = 0L

    fun cancel() = timer?.cancel()

    fun start(
        startMillis: Long,
        endMillis: Long,
        onResponse: (Boolean, String) -> Unit
    ) {
        elapsedMillis = startMillis
        val end = Date(endMillis)
        val duration = end.time - elapsedMillis
        // Stops any earlier timer first so its callback cannot keep firing alongside the new one.
        cancel()

        timer = object : CountDownTimer(duration, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // elapsed time is the end less the time the timer reports left
                elapsedMillis = end.time - millisUntilFinished
                // Remaining time comes from the timer's own count; start 0 and end 5000 give 5000
                // on the first tick.
                val remain = end.time - elapsedMillis
                onResponse(remain > 0, remain.formatDuration())
            }

            override fun onFinish() {
                // Finishing always reports false with an empty string.
                onResponse(false, "")
            }
        }.start()
    }
}
