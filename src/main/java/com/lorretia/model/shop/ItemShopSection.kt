/*
 * A shop section that gets its view type by passing itself to the factory.
 */
package com.lorretia.model.shop

import com.lorretia.view.shop.section.ShopViewHolderFactory

data class ItemShopSection(val n: String = ""): ShopSection() {
    override fun type(typeFactory: ShopViewHolderFactory): Int {
        return typeFactory.getShopSectionLayout(this)
    }
}
