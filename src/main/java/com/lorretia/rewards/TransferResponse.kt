/*
 * Holds a destination wallet string and a Double amount, compared by value.
 */
package com.lorretia.rewards

data class TransferResponse(
    val toWallet: String,
    val amount: Double
)
