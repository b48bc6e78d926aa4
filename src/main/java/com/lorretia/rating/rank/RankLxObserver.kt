/*
 * Watches the node p/<playerUid>/r/a/lx/r live: every observe call registers the observer, then
 * attaches a listener that remains open and forwards each snapshot to update as an Int.
 */
package com.lorretia.rating.rank

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.lorretia.livedata.auth.PlayerLiveData

/**
 * Rank counterpart of RatingLxObserver: the last key is "r" and the listener stays attached.
 */
class RankLxObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        // Registering first means the observer is in place before the listener's first snapshot,
        // which Firebase delivers as soon as data is available.
        super.observe(lifecycleOwner, observer)

        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("lx")
                .child("r")
                .addValueEventListener(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // Cancellation is swallowed, and no value is sent.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
