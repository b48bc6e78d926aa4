// Stand-in for com.unity3d.services.monetization.placementcontent.ads.ShowAdListenerAdapter (Unity Ads SDK).
package com.unity3d.services.monetization.placementcontent.ads

import com.unity3d.ads.UnityAds

open class ShowAdListenerAdapter : IShowAdListener {
    override fun onAdFinished(placementId: String?, withState: UnityAds.FinishState?) {}

    override fun onAdStarted(placementId: String?) {}
}
