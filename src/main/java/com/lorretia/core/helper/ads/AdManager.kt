/*
 * Keeps one activity and one callback per ad kind. The load calls set them and the show calls read
 * them, so a load must come before its show. Each load re-runs Unity initialization with a
 * listener that passes service errors to whichever callbacks are set. The show calls wrap the
 * stored callback in a UnityAdCallback that turns Unity's events into the callback's calls.
 */
package com.lorretia.core.helper.ads

import android.app.Activity
import com.lorretia.core.helper.ads2.UnityAdCallback
import com.lorretia.core.helper.ads2.UnityAdManager
import com.google.firebase.database.DatabaseReference
import com.unity3d.ads.UnityAds
import com.unity3d.services.UnityServices
import com.unity3d.services.monetization.IUnityMonetizationListener
import com.unity3d.services.monetization.UnityMonetization
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

/**
 * The screens' ads, shown through Unity: interstitials on its "video" placement and rewarded ads
 * on "rewardedVideo". Unity knows placements only, so the ad unit id callers pass is not used, and
 * the database the graph hands in is not needed.
 */
class AdManager(database: DatabaseReference) {

    private val unityAdManager = UnityAdManager()
    /**
     * Set by each load and by resume and cleared by destroy; the show calls pass it to
     * UnityAdManager as it is, even when null.
     */
    private var activity: Activity? = null
    private var interstitialCallback: UnityInterstitialCallback? = null
    private var rewardedCallback: UnityRewardedCallback? = null

    /**
     * Acts only on service errors; placement readiness and state changes are ignored.
     */
    private val initializationListener = object : IUnityMonetizationListener {
        override fun onPlacementContentReady(placementId: String?, placementContent: PlacementContent?) {}

        override fun onPlacementContentStateChange(
            placementId: String?,
            placementContent: PlacementContent?,
            previousState: UnityMonetization.PlacementContentState?,
            newState: UnityMonetization.PlacementContentState?
        ) {}

        override fun onUnityServicesError(error: UnityServices.UnityServicesError?, message: String?) {
            // One initialization serves both ad kinds, so an error reaches every callback that is
            // set.
            interstitialCallback?.onError(message)
            rewardedCallback?.onError(message)
        }
    }

    private fun initialize(activity: Activity?) {
        this.activity = activity
        unityAdManager.initialize(activity, initializationListener)
    }

    /**
     * Replaces any earlier interstitial callback, then initializes again with the given activity.
     */
    fun loadInterstitialAd(activity: Activity?, adUnitId: String, callback: UnityInterstitialCallback) {
        interstitialCallback = callback
        initialize(activity)
    }

    fun loadRewardedAd(activity: Activity?, callback: UnityRewardedCallback) {
        rewardedCallback = callback
        initialize(activity)
    }

    fun showInterstitialAd() {
        unityAdManager.showVideoAd(activity, object : UnityAdCallback() {
            override fun onAdStarted(placementId: String?) {
                interstitialCallback?.onAdStarted()
            }

            override fun onAdFinished(placementId: String?, withState: UnityAds.FinishState?) {
                interstitialCallback?.onAdFinished()
            }

            override fun onAdUnavailable() {
                interstitialCallback?.onError(null)
            }
        })
    }

    fun showRewardedAd() {
        unityAdManager.showRewardedVideoAd(activity, object : UnityAdCallback() {
            override fun onAdStarted(placementId: String?) {
                rewardedCallback?.onAdStarted()
            }

            override fun onAdFinished(placementId: String?, withState: UnityAds.FinishState?) {
                // Only an ad watched to the end earns the reward.
                if (withState == UnityAds.FinishState.COMPLETED) {
                    rewardedCallback?.onRewarded()
                } else {
                    // A skipped or errored ad reports its finish state's name; a null state gives
                    // a null message.
                    rewardedCallback?.onError(withState?.name)
                }
            }

            override fun onAdUnavailable() {
                rewardedCallback?.onError(null)
            }
        })
    }

    /**
     * Unity's SDK follows the activity itself, so pausing holds nothing back.
     */
    fun pauseRewardedAd(activity: Activity?) {}

    fun resumeRewardedAd(activity: Activity?) {
        this.activity = activity
    }

    fun destroyRewardedAd(activity: Activity?) {
        // Only the rewarded callback is dropped; the interstitial callback stays set and still
        // gets initialization errors.
        this.activity = null
        rewardedCallback = null
    }
}
