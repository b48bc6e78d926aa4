/*
 * Bundles two Level values, the second nullable, with an optional ChestReward that defaults to
 * null.
 */
package com.lorretia.rewards

import com.lorretia.model.ChestReward
import com.lorretia.model.Level

data class CoinFlipCompleteResponse(
    val l: Level,
    val nl: Level?,
    val chestReward: ChestReward? = null
)
