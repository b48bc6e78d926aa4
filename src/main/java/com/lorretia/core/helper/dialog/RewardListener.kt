/*
 * Callback through which BuryGoldDialog reports a confirmed reward amount.
 */
package com.lorretia.core.helper.dialog

interface RewardListener {
    fun onRewardClaimed(amount: Int)
}
