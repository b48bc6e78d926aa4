/*
 * Holds a mutable price string for ShopItem.local; it is null until assigned.
 */
package com.lorretia.model.shop

data class ShopItemLocal(var price: String? = null)
