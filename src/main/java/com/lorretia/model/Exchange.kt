/*
 * Pairs two string values; defaults let it be built with no arguments.
 */
package com.lorretia.model

data class Exchange(
        val l: String = "",
        val n: String = ""
)
