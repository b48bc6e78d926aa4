/*
 * Groups four mutable string fields, and each of them may be null.
 */
package com.lorretia.model2

/**
 * The fields e, n and u default to an empty string, while o defaults to "android".
 */
data class Details(var e : String? = "",
                   var n : String? = "",
                   var u: String? = "",
                   var o : String? = "android")
