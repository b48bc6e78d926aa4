/*
 * A Modifier subtype with no state; only its class identifies it.
 */
package com.lorretia.model2

class FlagBadge() : Modifier()
