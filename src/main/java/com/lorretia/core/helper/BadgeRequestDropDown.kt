/*
 * Builds request dropdown rows from string keys with the same row layout, holder caching and
 * position-based icon lookup as BadgeDropDown, but never shows an amount. Besides badge keys and
 * "add", it draws fixed icons for "all" and "mine". A badge key at position p shows
 * getBadgeIcons()[p - 1], so position 1 shows patch_hook whatever its key.
 */
package com.lorretia.core.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.ext.loadImage as loadImageResource
import com.lorretia.R

class BadgeRequestDropDown(private val context: Context, listItemsTxt: Array<String>) : BaseAdapter(), BadgeIconSource {

    private var items: Array<String> = listItemsTxt
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount() = items.size

    /**
     * Rows expose no item object or id; only positions identify them.
     */
    override fun getItem(i: Int): Any? = null

    override fun getItemId(i: Int): Long = 0

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val itemRowHolder: ItemRowHolder
        val rowView: View
        if (view == null) {
            rowView = inflater.inflate(R.layout.custom_spinner_row, viewGroup, false)
            itemRowHolder = ItemRowHolder(rowView)
            rowView.tag = itemRowHolder
        } else {
            itemRowHolder = view.tag as ItemRowHolder
            rowView = view
        }

        val params = rowView.layoutParams
        // The height is in pixels and is reapplied to reused rows as well.
        params.height = 60
        rowView.layoutParams = params

        // The "all" and "mine" branches do not touch the amount's visibility, so a reused row
        // keeps whatever the last bind set.
        when (items[position]) {
            "h", "s", "p", "r", "t", "f", "g", "c", "b", "gm" -> bindBadge(itemRowHolder, position - 1)
            "add" -> {
                itemRowHolder.getIcon().loadImageResource(R.drawable.button_add)
                itemRowHolder.getAmount().visibility = View.INVISIBLE
            }
            "all" -> {
                itemRowHolder.getIcon().loadImageResource(R.drawable.ic_badge_all)
            }
            "mine" -> {
                itemRowHolder.getIcon().loadImageResource(R.drawable.ic_badge_mine)
            }
        }

        return rowView
    }

    private fun bindBadge(itemRowHolder: ItemRowHolder, index: Int) {
        itemRowHolder.getIcon().loadImageResource(getBadgeIcons()[index])
        // The amount is hidden with its space kept, and its text is left unchanged.
        itemRowHolder.getAmount().visibility = View.INVISIBLE
    }

    private class ItemRowHolder(row: View?) {
        private val icon: ImageView = row?.findViewById<ImageView>(R.id.badge_image) as ImageView
        private val amount: TextView = row?.findViewById<TextView>(R.id.text_badge_amount) as TextView

        fun getAmount() = amount
        fun getIcon() = icon
    }
}
