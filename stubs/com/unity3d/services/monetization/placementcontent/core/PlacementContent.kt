// Stand-in for com.unity3d.services.monetization.placementcontent.core.PlacementContent (Unity Ads SDK).
package com.unity3d.services.monetization.placementcontent.core

import com.unity3d.services.monetization.UnityMonetization

open class PlacementContent(val placementId: String, val type: String) {
    val isReady: Boolean get() = UnityMonetization.isReady(placementId)
}
