/*
 * Wraps one mutable TypedReward reference.
 */
package com.lorretia.model2

import com.lorretia.model.TypedReward

/**
 * sh starts as null, so callers must handle the null case before using it.
 */
data class Items(var sh : TypedReward? = null)
