/*
 * A stateless Modifier subtype, told apart from others by class only.
 */
package com.lorretia.model2

class GoldenMapBadge() : Modifier()
