/*
 * Data record for one shop item; every field has a default, so it can be built without arguments.
 */
package com.lorretia.model.shop

/**
 * Only adsdisabled and local are var; the other fields stay fixed after construction.
 */
data class ShopItem(val de: String? = null, val d: Boolean? = null,
                    var adsdisabled: Boolean? = false, val duration: Int? = null,
                    val id: String? = null, val im: String = "",
                    var local: ShopItemLocal? = ShopItemLocal(), val l: Boolean? = null,
                    val n: String = "", val g: Double? = null,
                    val purchaseCloudFunction: String? = null, val t: Int = -1,
                    val c: Int? = null)
