/*
 * Holds ten double values, each defaulting to 0.0 when it is not passed to the constructor.
 */
package com.lorretia.model

data class Sell(
        val c: Double = 0.0,
        val g: Double = 0.0,
        val gm: Double = 0.0,
        val h: Double = 0.0,
        val p: Double = 0.0,
        val r: Double = 0.0,
        val s: Double = 0.0,
        val t: Double = 0.0,
        val b: Double = 0.0,
        val f: Double = 0.0
)
