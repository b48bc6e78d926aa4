/*
 * Immutable wallet record of 23 fields, each with a default so it can be built with no arguments;
 * four Boolean flags default to true and only r defaults to false.
 */
package com.lorretia.model

data class CryptoWallet(
    val a: Double = 0.0,
    val ba: String = "",
    val b: Boolean = true,
    val bg: Boolean = true,
    val bt: String = "",
    val c: Boolean = true,
    val d: Int = 0,
    val de: String = "",
    val e: Any? = null,
    val ei: String = "",
    val i: String = "",
    val id: String = "",
    val l: String = "",
    val m: String = "",
    val n: String = "",
    val r: Boolean = false,
    val ra: Int = 0,
    val rr: String = "",
    val s: String = "",
    val t: String = "",
    val w: String = "",
    val we: Boolean = true,
    val wl: Double = 0.0,
)
