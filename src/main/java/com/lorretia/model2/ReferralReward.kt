/*
 * Immutable pair of integers g and xp, both defaulting to zero.
 */
package com.lorretia.model2

data class ReferralReward(
    val g: Int = 0,
    val xp: Int = 0
)
