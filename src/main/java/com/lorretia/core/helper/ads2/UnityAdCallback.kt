/*
 * Adds a required callback for when an ad cannot be shown to Unity's show-ad listener adapter.
 */
package com.lorretia.core.helper.ads2

import com.unity3d.services.monetization.placementcontent.ads.ShowAdListenerAdapter

abstract class UnityAdCallback : ShowAdListenerAdapter() {
    abstract fun onAdUnavailable()
}
