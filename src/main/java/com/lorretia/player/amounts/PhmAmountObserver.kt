/*
 * Keeps observers supplied with the player's amount stored at p/uid/w/pht/a, as a Double. observe
 * registers the observer through PlayerLiveData first. Only if a uid is known does it attach a
 * value listener, passing the lifecycle owner to addValueEventListenerUntilDestroyed, and it feeds
 * each snapshot through update.
 */
package com.lorretia.player.amounts

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class PhmAmountObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Double>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Double>) {
        super.observe(lifecycleOwner, observer)
        // With no uid the observer stays registered, but no listener is attached, so nothing from
        // here reaches it.
        if (playerUid == null) return

        // The non-null assertion relies on the check above. The value at p/uid/w/pht/a is read as
        // a boxed Double so that null fits the observer.
        database.child("p").child(playerUid!!)
            .child("w").child("pht").child("a")
            .addValueEventListenerUntilDestroyed(lifecycleOwner, object : ValueEventListener{
                // Cancellation is ignored, so observers keep whatever value they last received.
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    update(dataSnapshot, Double::class.javaObjectType)
                }
            })
    }
}
