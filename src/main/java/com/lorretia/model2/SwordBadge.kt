package com.lorretia.model2

/**
 * Passes no argument to Modifier, so a on every SwordBadge is 0.
 */
class SwordBadge : Modifier()
