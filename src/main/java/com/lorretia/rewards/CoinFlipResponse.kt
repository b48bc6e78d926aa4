/*
 * Holds a single integer field gl, with value-based equality and copy.
 */
package com.lorretia.rewards

data class CoinFlipResponse(
    val gl: Int
)
