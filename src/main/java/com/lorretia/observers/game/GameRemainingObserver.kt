/*
 * Pushes an Int stored beneath playerUid into this LiveData: observe hands the observer to
 * PlayerLiveData first, then subscribes to ongoing Firebase updates when playerUid is present.
 */
package com.lorretia.observers.game

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

import com.lorretia.livedata.auth.PlayerLiveData

class GameRemainingObserver(private val database: DatabaseReference,
                            auth: FirebaseAuth) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        // The early return keeps the registration from super.observe but skips the database
        // listener.
        val playerUid = playerUid ?: return

        // Each observe call adds its own listener here, which fires now and again on every later
        // change.
        database
                .child("p")
                .child(playerUid)
                .child("g")
                .child("r")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        update(dataSnapshot, Int::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        // no-op
                    }
                })
    }
}
