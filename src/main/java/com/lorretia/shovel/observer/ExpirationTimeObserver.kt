/*
 * Streams the shovel item's expiration node p/<uid>/i/sh/x into this LiveData as a Long. observe
 * always registers the observer through super first, then attaches a database listener only when a
 * player uid is available.
 */
package com.lorretia.shovel.observer

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.shovel.ShovelItemObserver
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ExpirationTimeObserver(
    mainServerRepository: ServerTimeFetcher,
    database: DatabaseReference,
    auth: FirebaseAuth, sharedPreferences: AppPreferences
) : ShovelItemObserver<Long>(mainServerRepository, database, sharedPreferences, auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        super.observe(lifecycleOwner, observer)

        // Without a signed-in player the observer stays registered but receives no database
        // values.
        if (playerUid == null) {
            return
        }

        // This listener is added directly and is not tied to lifecycleOwner. It remains registered
        // on the reference, and each observe call adds another one.
        database.child("p")
            .child(playerUid!!)
            .child("i")
            .child("sh")
            .child("x")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The boxed Long class lets a missing value reach the observer as null.
                    update(dataSnapshot, Long::class.javaObjectType)
                }

                // Cancellation is ignored, so the last delivered value stays.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }

}
