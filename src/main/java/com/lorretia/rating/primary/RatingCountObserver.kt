/*
 * Reads the Int at p/<playerUid>/r/a/c/c once per observe call and passes it to update. The value
 * is fetched a single time, so later changes in the database do not reach observers until observe
 * runs again.
 */
package com.lorretia.rating.primary

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.lorretia.livedata.auth.PlayerLiveData

class RatingCountObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(owner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(owner, observer)

        // With no playerUid the observer is registered but never gets a value from this class.
        playerUid?.let{
            database
                .child("p")
                .child(it)
                .child("r")
                .child("a")
                .child("c")
                .child("c")
                .addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    override fun onCancelled(error: DatabaseError) {}

                })
        }
    }
}
