package com.lorretia.model2

/**
 * Passes no argument to Modifier, so a on every Helmet is 0.
 */
class Helmet : Modifier()
