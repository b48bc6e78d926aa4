package com.lorretia.core.helper.ads

interface UnityRewardedCallback {

    fun onAdStarted()

    /**
     * Called only when the ad was watched to the end.
     */
    fun onRewarded()

    /**
     * The message is null when no ad was ready to show, or the finish state's name when the ad was
     * skipped or failed.
     */
    fun onError(message: String?)
}
