package com.lorretia.model2

/**
 * Same shape as PotionBadge; the two differ only by type.
 */
class RubyBadge : Modifier()
