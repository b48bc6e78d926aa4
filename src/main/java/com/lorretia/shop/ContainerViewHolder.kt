/*
 * Base holder for one shop section row: each subclass fills its view from a section of type T and
 * wires the two click callbacks that bind receives.
 */
package com.lorretia.shop

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.model.shop.ShopItem
import com.lorretia.model.shop.ShopSection
import com.lorretia.view.shop.section.SectionClickListener
import kotlinx.android.extensions.LayoutContainer

/**
 * T limits which ShopSection subtype a concrete holder can be bound to.
 */
abstract class ContainerViewHolder<T: ShopSection>(
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer{

    /**
     * clickListener gets the tapped item and its position.
     */
    abstract fun bind(
        item: T,
        listener: SectionClickListener,
        clickListener: (ShopItem, Int) -> Unit
    )
}
