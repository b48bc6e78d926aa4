/*
 * A limited-offer section; it gets its view type by handing itself to the factory's limited-offer
 * method.
 */
package com.lorretia.model.shop

import com.lorretia.view.shop.section.ShopViewHolderFactory

data class LimitedOfferShopSection(val id: String? = "", val im: String? = ""): ShopSection() {
    override fun type(typeFactory: ShopViewHolderFactory): Int {
        return typeFactory.getLimitedOfferLayout(this)
    }
}
