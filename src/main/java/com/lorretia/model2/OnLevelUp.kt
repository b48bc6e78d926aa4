/*
 * Groups three mutable Int fields.
 */
package com.lorretia.model2

/**
 * Each of the three fields defaults to zero.
 */
data class OnLevelUp(var g : Int = 0, var pht : Int = 0, var l : Int = 0)
