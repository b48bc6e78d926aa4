/*
 * Serves the signed-in player's stored string to lifecycle observers by reading it from that
 * player's subtree, keyed by playerUid, each time observe is called.
 */
package com.lorretia.livedata.auth

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class PlayerEmailLiveData (private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<String>(auth) {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<String>) {
        // super.observe runs before the uid check, so with nobody signed in the observer is still
        // registered but this class starts no read for it.
        super.observe(lifecycleOwner, observer)
        if (playerUid == null) return
        // The path uses playerUid, the player's key. This is a one-shot read,
        // not a live listener.
        database.child("p").child(playerUid).child("d").child("e")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // Each observe call starts its own read, so a value written later reaches
                    // observers only when observe runs again.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The snapshot and the String class are passed to update from
                        // LiveDataHolder.
                        update(dataSnapshot, String::class.java)
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
