/*
 * Wraps one fixed flag, set at construction, reporting whether ads are available.
 */
package com.lorretia.rewards

class AdsAvailability(private val adsAvailable: Boolean) {
    fun getAdsAvailable() = adsAvailable

}
