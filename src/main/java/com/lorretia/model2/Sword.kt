package com.lorretia.model2

/**
 * Passes no argument to Modifier, so a on every Sword is 0.
 */
class Sword : Modifier()
