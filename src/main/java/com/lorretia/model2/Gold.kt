/*
 * Wraps a single mutable Int that starts at zero.
 */
package com.lorretia.model2

/**
 * Wallets embeds one instance of this class as its g field.
 */
data class Gold(var a : Int = 0)
