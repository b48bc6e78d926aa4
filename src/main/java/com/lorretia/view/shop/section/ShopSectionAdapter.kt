/*
 * Holds the ordered shop sections that a RecyclerView shows and binds each to a holder made by the
 * factory. A section's view type comes from type(typeFactory); onCreateViewHolder inflates that
 * value as a layout and then passes it to createViewHolder. Rows come from appendSections, or from
 * addProductSections, which also fills prices and sorts by i.
 */
package com.lorretia.view.shop.section

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.lorretia.R
import com.lorretia.model.shop.ShopItem
import com.lorretia.model.shop.ShopSection
import com.lorretia.shop.ContainerViewHolder

class ShopSectionAdapter(
    private val typeFactory: ShopViewHolderFactory
    , private val onSectionClickListener: SectionClickListener
    , private val onItemClicked: (item: ShopItem, position: Int) -> Unit
) :
    RecyclerView.Adapter<ContainerViewHolder<ShopSection>>() {

    private val sections = mutableListOf<ShopSection>()

    override fun getItemCount() = sections.size

    override fun getItemViewType(position: Int) = sections[position].type(typeFactory)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContainerViewHolder<ShopSection> {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(viewType, parent, false)
        // The factory returns ContainerViewHolder<*>, so the cast is unchecked; bind relies on the
        // view type having come from the same section's kind.
        @Suppress("UNCHECKED_CAST")
        return typeFactory.createViewHolder(viewType, view) as ContainerViewHolder<ShopSection>
    }

    override fun onBindViewHolder(holder: ContainerViewHolder<ShopSection>, position: Int) {
        holder.bind(sections[position], onSectionClickListener, onItemClicked)
    }

    /**
     * Adds rows without notifying the adapter, so the caller must trigger a refresh before they
     * appear.
     */
    fun appendSections(items: List<ShopSection>) {
        sections.addAll(items)
    }

    fun addProductSections(
        products: List<SkuDetails>
        , goldShopSection: List<ShopSection>
        , hasAds: Boolean
        , context: Context?
    ) {
        // Sets each item's local price from the SkuDetails whose sku equals its id, or to null
        // when none matches; each section is then inserted at index i, which must lie within
        // 0..size.
        goldShopSection.forEachIndexed { i, productSection ->
            for (item in productSection.it) {
                val sku = products.find { it.sku == item.id }
                item.local?.price = sku?.price
                // The remove-ads product is shown as already purchased
                if (hasAds && item.id == "cp_remove_ad") {
                    item.local?.price = context?.getString(R.string.purchased)
                    item.adsdisabled = true
                }
            }
            val section = productSection.apply {
                d = false
            }
            sections.add(section.i, productSection)
        }
        // Sorts by i ascending with null first, so i values 2, null, 0 become null, 0, 2.
        if(sections.size > 1) {
            sections.sortWith(SectionOrderComparator())
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the first item whose t equals id in the first section whose t is 5, paired with its
     * index: item t values 3, 7 and id 7 give (item, 1), and with no match the item is null.
     */
    fun findSectionItem(id: Int) = Pair(
        sections.find { it.t == 5 }?.it?.find { it.t == id }
        , sections.find { it.t == 5 }?.it?.indexOf(
            sections.find { it.t == 5 }?.it?.find { it.t == id }
        )
    )

    private class SectionOrderComparator : Comparator<ShopSection?> {
        override fun compare(o1: ShopSection?, o2: ShopSection?): Int {
            return compareValues(o1?.i, o2?.i)
        }
    }
}
