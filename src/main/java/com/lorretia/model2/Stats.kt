/*
 * Mutable record of counters, two flags and a string; every field defaults to zero, false or
 * empty, except l, which starts at 1.
 */
package com.lorretia.model2

data class Stats (
    var b: Int = 0,
    var cc: Int = 0,
    var cl: Int = 0,
    var co: Int = 0,
    var d:String = "",
    var f: Long = 0,
    var g: Int = 0,
    var l: Int = 1,
    var p: Int = 0,
    var q: Int = 0,
    var s: Boolean = false,
    var te: Int = 0,
    var ts: Int = 0,
    var v: Boolean = false,
    var xp: Long = 0)
