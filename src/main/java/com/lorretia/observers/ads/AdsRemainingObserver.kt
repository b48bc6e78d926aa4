/*
 * Feeds an Int read under playerUid to LiveData observers: observe registers each observer first,
 * then attaches a live Firebase listener only when playerUid is non-null.
 */
package com.lorretia.observers.ads

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

import com.lorretia.livedata.auth.PlayerLiveData

class AdsRemainingObserver(private val database: DatabaseReference,
                           auth: FirebaseAuth) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        // With no uid, the observer stays registered but no listener is ever attached.
        val playerUid = playerUid ?: return

        database
                .child("p")
                .child(playerUid)
                .child("a")
                .child("r")
                .addValueEventListener(object : ValueEventListener {
                    // Runs once with the current value and again on each change, handing each
                    // snapshot to update.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        update(dataSnapshot, Int::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        // no-op
                    }
                })
    }
}
