/*
 * Fetches the Int at p/<playerUid>/r/a/l3/c a single time for each observe call and hands it to
 * update; later writes to that node are not picked up.
 */
package com.lorretia.rating.primary

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.lorretia.livedata.auth.PlayerLiveData

class RatingL3Observer(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        // Registration happens before the read, so the observer is already attached when the one
        // result arrives.
        super.observe(lifecycleOwner, observer)

        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("l3")
                .child("c")
                .addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // On cancellation no value is sent.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
