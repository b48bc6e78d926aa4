/*
 * Fetches a Long once from under playerUid and hands it to update: observe registers the observer
 * via PlayerLiveData, then issues a one-time read when playerUid is non-null.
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

class TimestampObserver(private val database: DatabaseReference,
                        auth: FirebaseAuth) : PlayerLiveData<Long>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        super.observe(lifecycleOwner, observer)

        // Without a uid, no read happens and the observer gets no value from here.
        val playerUid = playerUid ?: return

        database
                .child("p")
                .child(playerUid)
                .child("e")
                .child("t")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // javaObjectType gives java.lang.Long, the boxed class, instead of
                        // primitive long.
                        update(dataSnapshot, Long::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        // no-op
                    }
                })
    }
}
