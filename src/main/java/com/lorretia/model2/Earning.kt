/*
 * Stores two read-only numbers, an Int and a Long.
 */
package com.lorretia.model2

/**
 * Both fields default to zero, and equality compares both of them.
 */
data class Earning(val a : Int = 0, val t : Long = 0)
