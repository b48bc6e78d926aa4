package com.lorretia.model2

/**
 * Each field defaults to a fresh instance, so Stickers() builds everything. s and t compare by
 * reference, because Helmet and Sword are not data classes.
 */
data class Stickers(
    val b: WeeklyReward = WeeklyReward(),
    val c: DailyReward = DailyReward(),
    val f: EventReward = EventReward(),
    val g: LevelReward = LevelReward(),
    val gm: ChestReward = ChestReward(),
    val h: ShopReward = ShopReward(),
    val p: ReferralRewardBasic = ReferralRewardBasic(),
    val r: ReferralRewardPremium = ReferralRewardPremium(),
    val s: Helmet = Helmet(),
    val t: Sword = Sword()
)
