// Stand-in for com.unity3d.services.monetization.UnityMonetization (Unity Ads SDK, monetization API): no ad network
// here; once initialized every placement is ready, and the SDK's default placements ("video", "rewardedVideo") are
// reported ready to the listener.
package com.unity3d.services.monetization

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent
import com.unity3d.services.monetization.placementcontent.core.PlacementContent

object UnityMonetization {
    enum class PlacementContentState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    private var initialized = false

    @JvmStatic fun initialize(activity: Activity?, gameId: String?, listener: IUnityMonetizationListener?, testMode: Boolean) {
        initialized = true
        listOf("video", "rewardedVideo").forEach { id ->
            Handler(Looper.getMainLooper()).post { listener?.onPlacementContentReady(id, getPlacementContent(id)) }
        }
    }

    @JvmStatic fun isReady(placementId: String?): Boolean = initialized

    @JvmStatic fun getPlacementContent(placementId: String?): PlacementContent = ShowAdPlacementContent(placementId ?: "")

    /** Stand-in control: back to not initialized. */
    @JvmStatic fun reset() {
        initialized = false
    }
}
