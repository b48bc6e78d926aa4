/*
 * A Modifier subtype with no fields; only the class differs.
 */
package com.lorretia.model2

class RumBadge() : Modifier()
