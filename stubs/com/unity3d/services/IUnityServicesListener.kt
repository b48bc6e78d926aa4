// Stand-in for com.unity3d.services.IUnityServicesListener (Unity Ads SDK).
package com.unity3d.services

interface IUnityServicesListener {
    fun onUnityServicesError(error: UnityServices.UnityServicesError?, message: String?)
}
