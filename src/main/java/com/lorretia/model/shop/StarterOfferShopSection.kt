/*
 * A starter-offer section; it passes itself to the factory's starter-offer method to get its view
 * type.
 */
package com.lorretia.model.shop

import com.lorretia.view.shop.section.ShopViewHolderFactory

data class StarterOfferShopSection(val id: String? = "", val im: String? = ""): ShopSection() {
    override fun type(typeFactory: ShopViewHolderFactory): Int {
        return typeFactory.getStarterOfferLayout(this)
    }
}
