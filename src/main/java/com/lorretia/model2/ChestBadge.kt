package com.lorretia.model2

/**
 * Adds no state; only the subclass type sets it apart from other Modifier kinds.
 */
class ChestBadge() : Modifier()
