package com.lorretia.model2

/**
 * Passes no argument to Modifier, so a on every TelescopeBadge is 0.
 */
class TelescopeBadge : Modifier()
