/*
 * A Modifier subtype without state; its class alone sets it apart.
 */
package com.lorretia.model2

class GoldCoinBadge() : Modifier()
