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

class AmountObserver(
    mainServerRepository: ServerTimeFetcher,
    database: DatabaseReference,
    auth: FirebaseAuth,
    sharedPreferences: AppPreferences
) : ShovelItemObserver<Int>(mainServerRepository, database, sharedPreferences, auth) {

    /**
     * Registers the observer first, then attaches a database listener when a player is signed in.
     */
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        // Without a uid no listener is attached. The observer stays registered but gets nothing
        // from the database here.
        if (playerUid == null) {
            return
        }

        // A slash-separated path reaches the same nested node as chained child() calls.
        val path = "p/$playerUid/i/sh/a"

        // The listener stays attached and fires on every later change of the amount node until the
        // owner is destroyed.
        database.child(path).addValueEventListenerUntilDestroyed(lifecycleOwner, object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The boxed Integer class lets a missing value reach the observer as null.
                update(dataSnapshot, Int::class.javaObjectType)
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

}
