/*
 * Receives product details on success, or an optional message resource.
 */
package com.lorretia.core.helper.billing

import androidx.annotation.StringRes
import com.android.billingclient.api.SkuDetails

interface ProductsListener {

    fun onSuccess(products: List<SkuDetails>)

    fun onError(@StringRes messageRes: Int?)

}
