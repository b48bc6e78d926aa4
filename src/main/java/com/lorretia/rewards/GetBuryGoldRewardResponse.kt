/*
 * Pairs a star-projected treasure reward list, elements read as Any?, with a quest-readiness flag.
 */
package com.lorretia.rewards

import java.util.ArrayList

data class GetBuryGoldRewardResponse(
    val treasureReward: ArrayList<*>,
    val isQuestReadyToComplete: Boolean
)
