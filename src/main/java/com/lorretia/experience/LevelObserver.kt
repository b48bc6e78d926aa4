/*
 * Streams the Int at p/<playerUid>/s/l to lifecycle-bound observers. Each observe call first
 * registers the observer through the base class, then attaches a listener that stays open and
 * hands every change to update.
 */
package com.lorretia.experience

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.lorretia.livedata.auth.PlayerLiveData

class LevelObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(owner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(owner, observer)
        // Without a playerUid no listener is attached.
        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("s")
                .child("l")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Int::class.java is the type update is asked to read the snapshot as.
                        update(snapshot, Int::class.java)
                    }

                    // Cancellation is ignored: nothing reaches observers and nothing is logged.
                    override fun onCancelled(error: DatabaseError) {}
                })

        }
    }
}
