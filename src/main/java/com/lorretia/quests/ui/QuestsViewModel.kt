package com.lorretia.quests.ui

import com.lorretia.prefs.AppPreferences
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.model.Quests
import com.lorretia.model2.PlayerQuests
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.ViewStateViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

open class QuestsViewModel(
        database: DatabaseReference,
        auth: FirebaseAuth,
        protected val sharedPreferences: AppPreferences
) : ViewStateViewModel() {

    private val playersRef = database.child("p")
    private val questsRef = database.child("q")

    /**
     * Null when no user is signed in. Player quests are then never read, so loadQuests ends
     * without ever reaching QuestsLoadedViewState.
     */
    protected val userId: String? = auth.currentUser?.uid?.take(10)

    data class QuestsLoadedViewState(val quests: List<Quest>,
                                     val playerQuests: List<PlayerQuest>) : ViewState()

    class QuestsLoadingViewState : ViewState()
    class QuestsEmptyViewState : ViewState()
    class QuestsRefreshingViewState : ViewState()

    private fun loadPlayerQuests(onLoaded: (List<PlayerQuest>) -> Unit) {
        // No user means onLoaded is never called, not called with an empty list.
        val uid = userId ?: return
        playersRef.child(uid).child("q").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                updateState(ErrorState(databaseError.toException()))
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val playerQuests = dataSnapshot.getValue(PlayerQuests::class.java)
                val quests = mutableListOf<PlayerQuest>()
                val miniGamesQuests = mutableListOf<PlayerQuest>()

                playerQuests?.p?.let { entries ->
                    for (entry in entries) {
                        // The stored value is changed in place: its id and localId come from the
                        // map key, not the stored data.
                        val quest = entry.value.apply {
                            id = entry.key
                            // This uses the same "progressive:" form as loadQuests, so the adapter
                            // can pair a player quest with its quest by localId.
                            localId = "progressive:${entry.key}"
                        }

                        // Quests with s == 3 are kept apart so they can be
                        // appended after the rest.
                        if (quest.s == 3) {
                            miniGamesQuests.add(quest)
                        } else {
                            quests.add(quest)
                        }
                    }
                }

                // Mini games quests will go at the end of the list.
                quests.addAll(miniGamesQuests)
                // Called even for an empty or missing snapshot, with an empty list. Order is map
                // order, with s == 3 entries last.
                onLoaded(quests)
            }
        })
    }

    /**
     * Loads the list of quests, then loads the player quest progress
     * of all those quests and then displays both list of quests and
     * player quests in the state [QuestsLoadedViewState].
     */
    fun loadQuests() {
        questsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(dbError: DatabaseError) = updateState(ErrorState(dbError.toException()))
            override fun onDataChange(data: DataSnapshot) {
                // A null result leaves both lists empty, yet player quests are still loaded and an
                // empty loaded state is posted.
                val questsList = data.getValue(Quests::class.java)

                // Keep the ones not assigned first in the list.
                val assignedQuests = mutableListOf<Quest>()
                val notAssignedQuests = mutableListOf<Quest>()

                // Add keyword quests
                questsList?.k?.let { entries ->
                    for (daily in entries) {
                        daily.value.apply {
                            id = daily.key
                            localId = "keyword:${daily.key}"
                        }.run {
                            // Check if assigned or not.
                            if (o.r?.get(userId) != null) assignedQuests.add(this)
                            else notAssignedQuests.add(this)
                        }
                    }
                }

                // Add progressive quests
                questsList?.p?.let { entries ->
                    for (progress in entries) {
                        progress.value.apply {
                            id = progress.key
                            localId = "progressive:${progress.key}"
                        }.run {
                            // Check if assigned or not.
                            if (o.r?.get(userId) != null) assignedQuests.add(this)
                            else notAssignedQuests.add(this)
                        }
                    }
                }

                // Add minigames quests
                questsList?.m?.let { entries ->
                    for (monthly in entries) {
                        val quest = monthly.value.apply {
                            id = monthly.key
                            // Minigame quests skip the assignment check and always land in the
                            // not-assigned list.
                            localId = "minigame:${monthly.key}"
                        }

                        // Minigame quests are not checked for assignment.
                        notAssignedQuests.add(quest)
                    }
                }

                // Once both list has been filled, join both lists, not assigned
                // first and then assigned.
                val allQuestsList = notAssignedQuests.apply { addAll(assignedQuests) }

                // Load now the player quests.
                loadPlayerQuests {
                    // The loaded state is posted only after both reads finish. A cancelled read
                    // posts ErrorState instead.
                    updateState(QuestsLoadedViewState(allQuestsList, it))
                }
            }
        })
    }
}
