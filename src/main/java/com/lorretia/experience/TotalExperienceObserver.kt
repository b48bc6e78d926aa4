/*
 * Keeps lifecycle-bound observers up to date with the total at p/<playerUid>/s/xp, read as a Long.
 * The observer is registered through the base class first, then a live listener sends each change
 * to update.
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

class TotalExperienceObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Long>(auth) {

    override fun observe(owner: LifecycleOwner, observer: Observer<Long>) {
        super.observe(owner, observer)
        // With no playerUid the observer is still registered, but no read starts.
        playerUid?.let {
            database
                .child("p")
                .child(it)
                .child("s")
                .child("xp")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Long, not Int, is the type requested from the snapshot here.
                        update(snapshot, Long::class.java)
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })

        }
    }
}
