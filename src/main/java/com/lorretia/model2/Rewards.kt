/*
 * Groups three ReferralRewards, l3, lx and c, each a separate zeroed instance.
 */
package com.lorretia.model2

data class Rewards(
    var l3: ReferralRewards = ReferralRewards(),
    var lx: ReferralRewards = ReferralRewards(),
    var c: ReferralRewards = ReferralRewards()
)
