/*
 * Base for shop sections; each concrete subclass reports its view type through the factory it
 * receives.
 */
package com.lorretia.model.shop

import com.lorretia.view.shop.section.ShopViewHolderFactory

abstract class ShopSection(var d: Boolean? = null, val i: Int = 0, val it: ArrayList<ShopItem> = ArrayList(), val t: Int = 0) {
    abstract fun type(typeFactory: ShopViewHolderFactory): Int
}
