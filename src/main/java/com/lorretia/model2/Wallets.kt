/*
 * Bundles three Wallet objects and one Gold object.
 */
package com.lorretia.model2

/**
 * The defaults are evaluated on each construction, so every instance gets its own nested objects,
 * but copy() shares those nested objects.
 */
data class Wallets(var pht: Wallet = Wallet(),
                   var btc: Wallet = Wallet(),
                   var eth: Wallet = Wallet(),
                   var g: Gold = Gold())
