/*
 * Pairs a star-projected reward list, whose elements read as Any?, with a quest-readiness flag.
 */
package com.lorretia.rewards

import java.util.ArrayList

data class ClaimPatchBadgeResponse(
    val treasureReward: ArrayList<*>,
    val isQuestReadyToComplete: Boolean
)
