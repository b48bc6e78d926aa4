/*
 * Open base class holding one read-only Int, a, which defaults to zero.
 */
package com.lorretia.model2

open class Modifier constructor(
    val a: Int = 0)
