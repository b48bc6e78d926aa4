/*
 * Reads a Double once under playerUid and passes it to update: observe registers the observer
 * through PlayerLiveData, then, if playerUid is non-null, requests a single snapshot rather than a
 * live stream.
 */
package com.lorretia.observers.rates

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

import com.lorretia.livedata.auth.PlayerLiveData

class RateObserver(private val database: DatabaseReference,
                   auth: FirebaseAuth) : PlayerLiveData<Double>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Double>) {
        super.observe(lifecycleOwner, observer)

        val playerUid = playerUid ?: return

        // addListenerForSingleValueEvent fires only once, so later changes at this path are not
        // delivered until observe is called again.
        database
                .child("p")
                .child(playerUid)
                .child("e")
                .child("a")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        update(dataSnapshot, Double::class.javaObjectType)
                    }

                    // A cancelled read sends no value to observers.
                    override fun onCancelled(databaseError: DatabaseError) {
                        // no-op
                    }
                })
    }
}
