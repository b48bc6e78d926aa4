// Stand-in for com.unity3d.services.monetization.IUnityMonetizationListener (Unity Ads SDK, monetization API).
package com.unity3d.services.monetization

import com.unity3d.services.IUnityServicesListener
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

interface IUnityMonetizationListener : IUnityServicesListener {
    fun onPlacementContentReady(placementId: String?, placementContent: PlacementContent?)

    fun onPlacementContentStateChange(
        placementId: String?,
        placementContent: PlacementContent?,
        previousState: UnityMonetization.PlacementContentState?,
        newState: UnityMonetization.PlacementContentState?
    )
}
