/*
 * Lets each section kind name its layout id, and builds the view holder for a layout id used as a
 * view type; the two must agree.
 */
package com.lorretia.view.shop.section

import android.view.View
import com.lorretia.model.shop.ItemShopSection
import com.lorretia.model.shop.LimitedOfferShopSection
import com.lorretia.model.shop.StarterOfferShopSection
import com.lorretia.shop.ContainerViewHolder

interface ShopViewHolderFactory {
    fun createViewHolder(viewType: Int, view: View): ContainerViewHolder<*>
    fun getLimitedOfferLayout(limitedOffer: LimitedOfferShopSection) : Int
    fun getStarterOfferLayout(starterOffer: StarterOfferShopSection) : Int
    fun getShopSectionLayout(shopSection: ItemShopSection) : Int
}
