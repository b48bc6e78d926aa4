/*
 * Pair of usd and eth amounts, both defaulting to zero.
 */
package com.lorretia.model

data class Data(val usd: Double = 0.0, val eth: Double = 0.0)
