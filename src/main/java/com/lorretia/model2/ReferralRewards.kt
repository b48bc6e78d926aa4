/*
 * Holds two mutable integers, c and r, both defaulting to zero.
 */
package com.lorretia.model2

data class ReferralRewards(
    var c : Int =0,
    var r : Int = 0
)
