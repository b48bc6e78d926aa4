/*
 * Holds three read-only values that default to false, 4 and 0.
 */
package com.lorretia.model2

/**
 * Because every parameter has a default, a no-argument constructor is also available.
 */
data class Ads(val n : Boolean = false,
               val r : Int = 4,
               val t : Long = 0)
