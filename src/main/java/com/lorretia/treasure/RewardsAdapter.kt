/*
 * Shows a fixed list of chest rewards, one RewardViewHolder per entry, each inflated from
 * item_treasure_reward and filled by bindReward.
 */
package com.lorretia.treasure

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model.ChestReward

class RewardsAdapter(
    private val rewards: ArrayList<ChestReward>
) : RecyclerView.Adapter<RewardViewHolder>() {

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder =
        LayoutInflater.from(parent.context).inflate(R.layout.item_treasure_reward, parent, false).run {
            RewardViewHolder(this)
        }

    override fun getItemCount(): Int = rewards.size

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        holder.bindReward(rewards[position])
    }

}
