/*
 * Binds a limited-offer section to its view: item.im goes to loadFromFirebase for the background
 * image, which gets ripple (an alias of addScaleEffect), and a tap passes the section's id to the
 * SectionClickListener.
 */
package com.lorretia.view.shop.section

import android.view.View
import app.ext.loadFromFirebase
import app.ext.addScaleEffect as ripple
import app.ext.setOnClick
import com.lorretia.model.shop.LimitedOfferShopSection
import com.lorretia.model.shop.ShopItem
import com.lorretia.shop.ContainerViewHolder
import kotlinx.android.synthetic.main.item_limited_offer.*

class LimitedOfferViewHolder(override val containerView: View) :
    ContainerViewHolder<LimitedOfferShopSection>(containerView) {

    override fun bind(
        item: LimitedOfferShopSection,
        onSectionClickListener: SectionClickListener,
        onItemClicked: (item: ShopItem, position: Int) -> Unit
    ) {
        val image = image_section_background
        image.loadFromFirebase(item.im)
        image.ripple()
        image.setOnClick {
            onSectionClickListener.onItemClick(item.id)
        }
    }
}
