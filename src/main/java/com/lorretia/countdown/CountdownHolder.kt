/*
 * Keeps one lazily created Countdown, so calling cancel first creates it and then cancels it.
 */
package com.lorretia.countdown

class CountdownHolder {
    val countdown by lazy { Countdown() }

    fun cancel() {
        countdown.cancel()
    }
}
