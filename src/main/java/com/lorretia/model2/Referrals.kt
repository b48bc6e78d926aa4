/*
 * Defaults f to true, r and c to empty nullable strings, and i to zero.
 */
package com.lorretia.model2

data class Referrals(
    var f: Boolean = true,
    var r: String? = "",
    var c: String? = "",
    var i: Int =0,
    var a: Rewards = Rewards()
)
