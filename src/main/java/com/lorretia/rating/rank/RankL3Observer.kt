/*
 * Keeps observers current with the Int at p/<playerUid>/r/a/l3/r: after the base class registers
 * the observer, a persistent listener forwards the first value and each later change to update.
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
 * Rank counterpart of RatingL3Observer: the last key is "r" and the listener stays attached.
 */
class RankL3Observer(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        // If playerUid is null, the observer is registered but no listener is attached, so it
        // receives nothing from here.
        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("l3")
                .child("r")
                .addValueEventListener(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // A cancelled listener ends without notice to observers.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
