/*
 * Wraps a single mutable Double value.
 */
package com.lorretia.model2

/**
 * a starts at 0.0, and Wallets holds three of these objects.
 */
data class Wallet(var a : Double = 0.0)
