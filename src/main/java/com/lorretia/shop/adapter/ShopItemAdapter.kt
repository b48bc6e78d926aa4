/*
 * Shows a fixed list of shop items in a RecyclerView. It inflates item_shop_item for each row and
 * hands binding to ShopItemViewHolder, which calls the click callback with the tapped item and its
 * adapter position.
 */
package com.lorretia.shop.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model.shop.ShopItem

class ShopItemAdapter(
    private val shopItems: List<ShopItem>,
    private val onItemClicked: (ShopItem, Int) -> Unit

): RecyclerView.Adapter<ShopItemViewHolder>() {
    override fun getItemCount() = shopItems.size

    override fun onBindViewHolder(holder: ShopItemViewHolder, position: Int) {
        holder.bindItem(shopItems[position], onItemClicked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shop_item, parent, false)
        return ShopItemViewHolder(itemView)
    }
}
