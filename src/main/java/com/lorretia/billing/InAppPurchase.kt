/*
 * Holds one in-app purchase record as immutable values compared by content.
 */
package com.lorretia.billing

data class InAppPurchase(
    val orderId: String,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String
)
