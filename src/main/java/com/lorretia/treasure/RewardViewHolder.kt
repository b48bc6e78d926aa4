/*
 * Fills one summary-list row from a ChestReward: the card background, the image loaded from
 * reward.i, the title from reward.n, and the amount shown through the plus_prefix_text format
 * string.
 */
package com.lorretia.treasure

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadFromFirebase
import app.ext.setBackgroundRes
import app.ext.toFormattedString
import com.lorretia.R
import com.lorretia.model.ChestReward
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_treasure_reward.*

class RewardViewHolder(
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bindReward(reward: ChestReward) {
        layout_reward.setBackgroundRes(R.drawable.background_shop_single_item)

        image_reward.loadFromFirebase(reward.i)

        text_reward_title.text = reward.n

        // Double amounts go through toFormattedString; any other value is passed to format
        // unchanged.
        val amount = if (reward.a is Double) reward.a.toFormattedString() else reward.a
        text_reward_amount.text = itemView.context.getString(R.string.plus_prefix_text).format(amount)
    }

}
