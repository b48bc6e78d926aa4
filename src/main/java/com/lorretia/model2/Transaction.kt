/*
 * Immutable record; every field defaults to zero or empty, so Transaction() takes no arguments.
 */
package com.lorretia.model2

data class Transaction(
    val a: Double = 0.0,
    val t: Long = 0,
    val d: Int = 0,
    val f: String = "",
    val h: String = "",
    val s: String = "",
    val to: String = ""
)
