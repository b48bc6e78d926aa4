/*
 * Holds one player's state as mutable properties; every property has a default, so Player() works
 * with no arguments, and a, c and e start null.
 */
package com.lorretia.model2

data class Player(
    var a: Ads? = null,
    var c: Stickers? = null,
    var d: Details = Details(),
    var e: Earning? = null,
    var g: Games? = Games(),
    var q: PlayerQuests = PlayerQuests(),
    var i : Items = Items(),
    var r: Referrals = Referrals(),
    var s: Stats = Stats(),
    var t: HashMap<String, Transaction> = hashMapOf(),
    var w: Wallets = Wallets(),
)
