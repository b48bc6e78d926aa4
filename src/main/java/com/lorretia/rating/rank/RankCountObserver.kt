/*
 * Follows the Int at p/<playerUid>/r/a/c/r for lifecycle-bound observers. observe registers the
 * observer through the base class and then attaches a listener that stays attached, so every later
 * change to that node is passed to update, not just the first value.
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
 * Reads the last key "r" where RatingCountObserver reads "c", and listens live instead of reading once.
 */
class RankCountObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        playerUid?.let{
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("c")
                .child("r")
                .addValueEventListener(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Each change, including the initial value, arrives here.
                        update(snapshot, Int::class.java)
                    }

                    // Cancellation is not reported to observers.
                    override fun onCancelled(error: DatabaseError) {}

                })
        }
    }
}
