// Stand-in for com.unity3d.services.monetization.placementcontent.ads.IShowAdListener (Unity Ads SDK).
package com.unity3d.services.monetization.placementcontent.ads

import com.unity3d.ads.UnityAds

interface IShowAdListener {
    fun onAdFinished(placementId: String?, withState: UnityAds.FinishState?)

    fun onAdStarted(placementId: String?)
}
