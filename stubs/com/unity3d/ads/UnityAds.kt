// Stand-in for com.unity3d.ads.UnityAds (Unity Ads SDK): the finish states reported by the monetization stand-in.
package com.unity3d.ads

class UnityAds private constructor() {
    enum class FinishState { ERROR, SKIPPED, COMPLETED }
}
