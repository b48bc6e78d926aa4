/*
 * Turns an array of string keys into dropdown rows that show a badge icon, plus the matching
 * amount from Stickers for badge keys. Each row is inflated once from custom_spinner_row. Its
 * views are cached in an ItemRowHolder stored as the row's tag, so reused rows skip the
 * findViewById lookups. Badge rows take both icon and amount by row position through bindBadge.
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
import com.lorretia.model2.Stickers

class BadgeDropDown(private val context: Context, listItemsTxt: Array<String>, private val badges: Stickers?) : BaseAdapter(), BadgeIconSource {

    private var items: Array<String> = listItemsTxt
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Amounts in index order h, s, p, b, t, f, gm, c, g, r. A missing Stickers or entry leaves
     * null here, which toString() renders as the text "null".
     */
    private val badgeAmounts = arrayOf(
            badges?.h?.a,
            badges?.s?.a,
            badges?.p?.a,
            badges?.b?.a,
            badges?.t?.a,
            badges?.f?.a,
            badges?.gm?.a,
            badges?.c?.a,
            badges?.g?.a,
            badges?.r?.a)

    override fun getCount() = items.size

    /**
     * Every row reports a null item and id 0, so the adapter identifies rows only by position.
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
        // The height is in pixels, not dp, and is set again on every bind, reused rows included.
        params.height = 60
        rowView.layoutParams = params

        // The key only decides that a badge row is drawn. Icon and amount come from position - 1,
        // and any other key leaves a reused row showing what it last held.
        when (items[position]) {
            "h", "s", "p", "r", "t", "f", "g", "c", "b", "gm" -> bindBadge(itemRowHolder, position - 1)
            "add" -> {
                itemRowHolder.getIcon().loadImageResource(R.drawable.button_add)
                // INVISIBLE hides the amount but keeps its space in the row layout.
                itemRowHolder.getAmount().visibility = View.INVISIBLE
            }
        }

        return rowView
    }

    /**
     * Example: position 3 gives index 2, so the row shows patch_potion and the p amount.
     */
    private fun bindBadge(itemRowHolder: ItemRowHolder, index: Int) {
        itemRowHolder.getIcon().loadImageResource(getBadgeIcons()[index])
        itemRowHolder.getAmount().text = badgeAmounts[index].toString()
        itemRowHolder.getAmount().visibility = View.VISIBLE
    }

    private class ItemRowHolder(row: View?) {
        private val icon: ImageView = row?.findViewById<ImageView>(R.id.badge_image) as ImageView
        private val amount: TextView = row?.findViewById<TextView>(R.id.text_badge_amount) as TextView

        fun getAmount() = amount
        fun getIcon() = icon
    }
}
