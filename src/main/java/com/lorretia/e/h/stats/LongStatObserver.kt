/*
 * Loads one Long statistic for the player from p/<uid>/s/f. It makes a single read for each
 * observe call and passes the snapshot to update as java.lang.Long.
 */
package com.lorretia.e.h.stats

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class LongStatObserver(private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<Long>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        super.observe(lifecycleOwner, observer)
        // Without a uid no read is made, but the observer has already been passed to
        // super.observe.
        if (playerUid == null) return

        database.child("p").child(playerUid).child("s").child("f")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    update(dataSnapshot, Long::class.javaObjectType)
                }

                // Read errors are swallowed, so nothing reaches the observer.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }
}
