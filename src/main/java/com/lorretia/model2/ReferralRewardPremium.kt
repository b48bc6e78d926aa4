package com.lorretia.model2

/**
 * Same shape as ReferralRewardBasic; the two differ only by type.
 */
class ReferralRewardPremium : Modifier()
