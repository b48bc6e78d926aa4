/*
 * Shows quests in a RecyclerView and pairs each one with the player's progress record that has the
 * same localId. updateQuests replaces both lists and redraws every row. Each bind then looks up
 * the progress for its row and passes both to the click callback.
 */
package com.lorretia.quests.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.quest.detail.QuestViewHolder

class QuestListAdapter(
        private val onQuestClicked: (Quest?, PlayerQuest?) -> Unit
) : RecyclerView.Adapter<QuestViewHolder>() {

    private val quests = mutableListOf<Quest>()
    private val playerQuests = mutableListOf<PlayerQuest>()

    /**
     * The count follows the filtered quest list, so quests dropped by the v filter get no row.
     */
    override fun getItemCount() = quests.size

    fun updateQuests(quests: List<Quest>, playerQuests: List<PlayerQuest>) {
        this.quests.clear()
        // Only quests whose v is true are kept.
        this.quests.addAll(quests.filter { it.v })

        this.playerQuests.clear()
        this.playerQuests.addAll(playerQuests)

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: QuestViewHolder, position: Int) {
        val quest = quests[position]
        // This does a linear search on every bind and yields null when no progress record shares
        // the quest's localId.
        val playerQuest = if (playerQuests.isEmpty()) null else playerQuests.find { quest.localId == it.localId }

        holder.bindQuest(quest, playerQuest, onQuestClicked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            QuestViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_quest, parent, false))
}
