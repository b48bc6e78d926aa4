// Stand-in for com.unity3d.services.UnityServices (Unity Ads SDK): its error kinds.
package com.unity3d.services

class UnityServices private constructor() {
    enum class UnityServicesError { INVALID_ARGUMENT, INIT_SANITY_CHECK_FAIL }
}
