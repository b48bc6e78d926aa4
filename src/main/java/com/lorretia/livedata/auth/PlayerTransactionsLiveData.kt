/*
 * Streams the signed-in player's transaction node to observers as a List<Transaction>, re-reading
 * the whole node on each change while the observing owner lives.
 */
package com.lorretia.livedata.auth

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.model2.Transaction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class PlayerTransactionsLiveData (private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<List<Transaction>>(auth) {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<List<Transaction>>) {
        // With no signed-in user playerUid is null, and the observer registered here gets no
        // listener.
        super.observe(lifecycleOwner, observer)
        if (playerUid == null) return
        // The path uses playerUid, the player's key.
        database.child("p").child(playerUid).child("t")
                .addValueEventListenerUntilDestroyed(lifecycleOwner, object : ValueEventListener {
                    // Any change anywhere under the node delivers a fresh snapshot of the whole
                    // node, not only the changed entry.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The whole snapshot goes to updateArray with Transaction as the element
                        // class, matching the List<Transaction> this holder is typed for.
                        updateArray(dataSnapshot, Transaction::class.java)
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
