/*
 * Subclass of Modifier that declares no members, so it inherits everything unchanged.
 */
package com.lorretia.model2

class PotionBadge : Modifier()
