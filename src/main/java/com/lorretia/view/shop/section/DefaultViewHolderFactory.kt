/*
 * Maps each shop section kind to a layout resource, and turns that layout id back into the
 * matching view holder around the inflated view when it arrives as a view type.
 */
package com.lorretia.view.shop.section

import android.view.View
import com.lorretia.R
import com.lorretia.model.shop.ItemShopSection
import com.lorretia.model.shop.LimitedOfferShopSection
import com.lorretia.model.shop.StarterOfferShopSection
import com.lorretia.shop.ContainerViewHolder

class DefaultViewHolderFactory : ShopViewHolderFactory {

    override fun createViewHolder(viewType: Int, view: View): ContainerViewHolder<*> {
        // Each layout returned by the getters below needs a branch here; any other view type
        // throws RuntimeException.
        when(viewType) {
            R.layout.item_starter_offer -> return StarterOfferViewHolder(view)
            R.layout.item_shop_section -> return ShopSectionViewHolder(view)
            R.layout.item_limited_offer -> return LimitedOfferViewHolder(view)
            else -> throw RuntimeException("Illegal view type")
        }
    }

    override fun getLimitedOfferLayout(limitedOffer: LimitedOfferShopSection) =
        R.layout.item_limited_offer

    override fun getStarterOfferLayout(starterOffer: StarterOfferShopSection) =
        R.layout.item_starter_offer

    override fun getShopSectionLayout(shopSection: ItemShopSection) =
        R.layout.item_shop_section

}
