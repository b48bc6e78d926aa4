/*
 * Wraps Unity Monetization so that it initialises with the game id from resources and shows ad
 * placements. Both public show calls go through one private check. A placement that is ready and
 * whose content type is SHOW_AD is shown with the caller's listener. A placement that is not ready
 * calls onAdUnavailable instead.
 */
package com.lorretia.core.helper.ads2

import android.app.Activity
import com.lorretia.R
import com.unity3d.services.monetization.IUnityMonetizationListener
import com.unity3d.services.monetization.UnityMonetization
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

class UnityAdManager {

    /**
     * A ready placement of any other content type is neither shown nor reported, so the listener
     * gets no callback at all.
     */
    private fun showPlacement(activity: Activity?, placementId: String, listener: UnityAdCallback) {
        if (UnityMonetization.isReady(placementId)) {
            val placementContent: PlacementContent =
                UnityMonetization.getPlacementContent(placementId)
            if (placementContent.type.equals("SHOW_AD", ignoreCase = true)) {
                (placementContent as ShowAdPlacementContent).show(activity, listener)
            }
        } else {
            listener.onAdUnavailable()
        }
    }

    fun initialize(activity: Activity?, listener: IUnityMonetizationListener) {
        val gameId = activity?.resources?.getString(R.string.unity_ads_game_id)
        UnityMonetization.initialize(activity, gameId, listener, false)
    }

    fun showRewardedVideoAd(activity: Activity?, listener: UnityAdCallback) =
        showPlacement(activity, "rewardedVideo", listener)

    fun showVideoAd(activity: Activity?, listener: UnityAdCallback) =
        showPlacement(activity, "video", listener)
}
