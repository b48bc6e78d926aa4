/*
 * Reads the signed-in player's items once from the realtime database and publishes the result as a
 * view state. loadItems attaches a single-value listener at "p/<playerId>/i". A delivered snapshot
 * becomes GetPlayerItemsState, and a cancelled read becomes ErrorState.
 */
package com.lorretia.base

import com.lorretia.model2.Items
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

open class PlayerItemsViewModel(
    protected val database: DatabaseReference,
    auth: FirebaseAuth) : ViewStateViewModel() {

    private val playersRef: DatabaseReference     = database.child("p")

    /**
     * Holds the first 10 characters of the uid. It is null when no user is signed in at
     * construction, and it is never refreshed afterwards.
     */
    protected val playerId: String? = auth.currentUser?.uid?.take(10)

    data class GetPlayerItemsState(
        val items: Items?)
        : ViewState()

    fun loadItems() {
        // With no player id, nothing is read and no state is published.
        playerId?: return
        playersRef
            .child(playerId)
            .child("i")
            .addListenerForSingleValueEvent(object: ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    updateState(ErrorState(databaseError.toException()))
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Items is null when nothing is stored at that path.
                    val items = dataSnapshot.getValue(Items::class.java)
                    updateState(GetPlayerItemsState(items))
                }
            })
    }
}
