package com.lorretia.core.helper.ads

interface UnityInterstitialCallback {

    fun onAdStarted()

    fun onAdFinished()

    /**
     * The message is null when no ad was ready to show.
     */
    fun onError(message: String?)
}
