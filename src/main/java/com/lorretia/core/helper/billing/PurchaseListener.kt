/*
 * Receives a completed purchase, or an optional error message resource.
 */
package com.lorretia.core.helper.billing

import androidx.annotation.StringRes
import com.android.billingclient.api.Purchase

interface PurchaseListener {

    fun onPurchase(purchase: Purchase?)

    fun onError(@StringRes messageRes: Int?)

}
