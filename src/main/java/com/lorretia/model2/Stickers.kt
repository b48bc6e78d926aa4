package com.lorretia.model2

/**
 * Each field defaults to a fresh instance, so Stickers() builds everything. s and t compare by
 * reference, because SwordBadge and TelescopeBadge are not data classes.
 */
data class Stickers(
    val b: RumBadge = RumBadge(),
    val c: ChestBadge = ChestBadge(),
    val f: FlagBadge = FlagBadge(),
    val g: GoldCoinBadge = GoldCoinBadge(),
    val gm: GoldenMapBadge = GoldenMapBadge(),
    val h: HookBadge = HookBadge(),
    val p: PotionBadge = PotionBadge(),
    val r: RubyBadge = RubyBadge(),
    val s: SwordBadge = SwordBadge(),
    val t: TelescopeBadge = TelescopeBadge()
)
