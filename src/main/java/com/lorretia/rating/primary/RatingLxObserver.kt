/*
 * Performs the same one-time read as the other primary rating observers, at
 * p/<playerUid>/r/a/lx/c: each observe call registers the observer, fetches the Int once and
 * passes it to update.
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

class RatingLxObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(owner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(owner, observer)

        // Without a playerUid the database is not queried, and observers get nothing from this
        // class.
        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("lx")
                .child("c")
                .addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // Failed or denied reads are dropped silently.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
