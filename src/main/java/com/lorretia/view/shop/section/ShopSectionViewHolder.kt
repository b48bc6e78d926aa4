/*
 * Binds a section of shop items: an optional title, then a grid of the items whose d is not true.
 * The grid and its ShopItemAdapter are built fresh on each bind, and the adapter reports taps
 * through onItemClicked.
 */
package com.lorretia.view.shop.section

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadImage
import com.lorretia.R
import com.lorretia.model.shop.ItemShopSection
import com.lorretia.model.shop.ShopItem
import com.lorretia.shop.ContainerViewHolder
import com.lorretia.shop.adapter.ShopItemAdapter
import kotlinx.android.synthetic.main.item_shop_section.*

class ShopSectionViewHolder(
    override val containerView: View
) : ContainerViewHolder<ItemShopSection>(containerView) {

    override fun bind(
        item: ItemShopSection,
        onSectionClickListener: SectionClickListener,
        onItemClicked: (item: ShopItem, position: Int) -> Unit
    ) {
        // Both branches set visibility because a recycled view may still carry the state of an
        // earlier section.
        if (item.n.isNotEmpty()) {
            title_text_view.text = item.n
            title_text_view.visibility = View.VISIBLE
        } else {
            title_text_view.visibility = View.GONE
        }

        val shopItems = shop_items_recycler_view

        // Sections with t 5 get four columns; any other t, 1 included, gets three.
        shopItems.layoutManager = when (item.t) {
            5 -> GridLayoutManager(shopItems.context, 4, RecyclerView.VERTICAL, false)
            1 -> GridLayoutManager(shopItems.context, 3, RecyclerView.VERTICAL, false)
            else -> GridLayoutManager(shopItems.context, 3, RecyclerView.VERTICAL, false)
        }

        // A d of null or false keeps the item; only true hides it.
        val filteredShopItems = item.it.filter { shopItem ->
            shopItem.d != true
        }

        shopItems.adapter = ShopItemAdapter(
            filteredShopItems
            , onItemClicked
        )

        image_section_background.loadImage(R.drawable.background_brown)
    }
}
