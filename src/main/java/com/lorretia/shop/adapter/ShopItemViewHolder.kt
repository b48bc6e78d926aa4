/*
 * Binds one shop row by loading the background, icon and price images and setting the title. It
 * then either shows the row as locked with clicks disabled, or shows a price and wires up the
 * click callback. Holders are recycled, so each branch sets visibility, text, gravity and
 * listeners again.
 */
package com.lorretia.shop.adapter

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.addScaleEffect as resetTouch
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.model.shop.ShopItem
import kotlinx.android.extensions.LayoutContainer

class ShopItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bindItem(item: ShopItem, onItemClicked: (ShopItem, Int) -> Unit) {
        containerView.findViewById<ImageView>(R.id.background_shop_item).loadImage(R.drawable.background_shop_single_item)
        containerView.findViewById<ImageView>(R.id.icon_image_view).loadFromFirebase(item.im)
        containerView.findViewById<ImageView>(R.id.image_price_layout).loadImage(R.drawable.background_shop_price)
        containerView.findViewById<AppCompatTextView>(R.id.title_text_view).text = item.n
        // A null l counts as unlocked. A locked item returns early, so it gets no click handler,
        // and any touch or click listeners left from an earlier bind of this holder are cleared.
        if(item.l == true) {
            containerView.findViewById<ImageView>(R.id.price_icon_image_view).visibility = View.GONE
            containerView.findViewById<AppCompatTextView>(R.id.price_text_view).apply {
                setText(R.string.locked)
                gravity = Gravity.CENTER
            }
            containerView.findViewById<RelativeLayout>(R.id.main_layout).apply {
                setOnTouchListener(null)
                setOnClickListener(null)
            }
            return

        }

        // For t equal to 7 the price is the local price string with no coin icon. Other items show
        // a coin icon and the g value cut down to an integer, so 12.9 shows as 12.
        if(item.t == 7) {
            containerView.findViewById<ImageView>(R.id.price_icon_image_view).visibility = View.GONE
            containerView.findViewById<AppCompatTextView>(R.id.price_text_view).apply {
                text = item.local?.price
                gravity = Gravity.CENTER
            }
        }
        else {
            containerView.findViewById<ImageView>(R.id.price_icon_image_view).loadImage(R.drawable.gold_coin)
            // A recycled holder may come from a bind that hid the icon.
            containerView.findViewById<ImageView>(R.id.price_icon_image_view).visibility = View.VISIBLE
            containerView.findViewById<AppCompatTextView>(R.id.price_text_view).apply {
                text = item.g?.toInt().toString()
                gravity = Gravity.START
            }

        }
        containerView.findViewById<RelativeLayout>(R.id.main_layout).apply {
            // resetTouch is the addScaleEffect extension under an alias, called on every unlocked
            // bind because a locked bind may have cleared the touch listener.
            resetTouch()
            setOnClick {
                // adapterPosition is read at click time rather than bind time, so it gives the
                // holder's current position.
                onItemClicked(item, adapterPosition)
            }
        }
    }

}
