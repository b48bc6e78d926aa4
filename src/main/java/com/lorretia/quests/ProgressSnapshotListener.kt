/*
 * Builds the pair of quest lists that QuestsObserver publishes. Each change to the quests node
 * stamps ids on the quests under p. It puts quests the current player has no entry for ahead of
 * those they do. It then reads the player's p/uid/q node once. QuestSortListener puts that
 * player's quests with s not equal to 3 ahead of those with s equal to 3, then passes both lists
 * to owner.update. Every change therefore costs one extra single-value read.
 */
package com.lorretia.quests

import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.model.Quests
import com.lorretia.model2.PlayerQuests
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ProgressSnapshotListener(private val owner: QuestsObserver) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val quests = dataSnapshot.getValue(Quests::class.java)

        val dailies = arrayListOf<Quest>()
        val progresses = arrayListOf<Quest>()

        quests?.p?.forEach { entry ->
            entry.value.id = entry.key
            // The same prefix is used in QuestSortListener, so a Quest and a PlayerQuest with the
            // same key share a localId.
            entry.value.localId = "progressive:" + entry.key

            // quests the current player has an entry for go to the end
            val myQuestId = entry.value.o.r?.let{ it[owner.playerUid] }
            if(myQuestId != null) {
                progresses.add(entry.value)
            } else {
                dailies.add(entry.value)
            }
        }
        dailies.addAll(progresses)

        // With no uid the second read never runs, and owner receives nothing for this change.
        owner.playerUid?.let {
            owner.database.child("p").child(it).child("q").addListenerForSingleValueEvent(QuestSortListener(dailies))
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // nothing to do
    }

    inner class QuestSortListener(private val allQuests: List<Quest>): ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val playerQuests = dataSnapshot.getValue(PlayerQuests::class.java)

            val notDone = arrayListOf<PlayerQuest>()
            val dones = arrayListOf<PlayerQuest>()

            playerQuests?.p?.forEach {
                it.value.id = it.key
                it.value.localId = "progressive:" + it.key

                // An s of 3 counts as done. Done quests are appended after the others, and each
                // group keeps its iteration order.
                if(it.value.s == 3) {
                    dones.add(it.value)
                } else {
                    notDone.add(it.value)
                }
            }

            notDone.addAll(dones)
            owner.update(Pair(allQuests, notDone))
        }
    }
}
