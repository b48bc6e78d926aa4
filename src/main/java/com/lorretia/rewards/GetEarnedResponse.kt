/*
 * Carries a quest-readiness flag alongside an integer field a, compared by value.
 */
package com.lorretia.rewards

data class GetEarnedResponse(
    val isQuestReadyToComplete: Boolean,
    val a: Int
)
