/*
 * Holds read-only Int, Int and Long values, and all three default to zero.
 */
package com.lorretia.model2

data class Games(val a : Int = 0,
                 val r : Int= 0,
                 val t : Long = 0)
