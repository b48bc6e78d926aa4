/*
 * Carries a single boolean result telling whether the quest is ready to complete.
 */
package com.lorretia.rewards

data class BuryGoldResponse(
    val isQuestReadyToComplete: Boolean
)
