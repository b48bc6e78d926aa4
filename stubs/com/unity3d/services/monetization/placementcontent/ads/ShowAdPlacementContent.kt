// Stand-in for com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent (Unity Ads SDK): showing
// the ad starts and finishes at once as COMPLETED (callbacks on the main looper).
package com.unity3d.services.monetization.placementcontent.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.unity3d.ads.UnityAds
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

class ShowAdPlacementContent(placementId: String) : PlacementContent(placementId, "SHOW_AD") {
    fun show(activity: Activity?, listener: IShowAdListener?) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdStarted(placementId)
            listener?.onAdFinished(placementId, UnityAds.FinishState.COMPLETED)
        }
    }
}
