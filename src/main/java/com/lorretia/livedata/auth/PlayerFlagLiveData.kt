/*
 * Keeps observers supplied with a live Boolean from the signed-in player's subtree, attaching the
 * listener through addValueEventListenerUntilDestroyed so it lasts only as long as the observing
 * owner.
 */
package com.lorretia.livedata.auth

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class PlayerFlagLiveData (private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<Boolean>(auth) {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        // The observer is registered before the uid check, so a signed-out user keeps an attached
        // observer but gets no database listener.
        super.observe(lifecycleOwner, observer)
        if (playerUid == null) return
        // The path uses playerUid, the player's key.
        database.child("p").child(playerUid).child("s").child("v")
                .addValueEventListenerUntilDestroyed(lifecycleOwner, object : ValueEventListener {
                    // Fires once with the current value, then on every later change, until the
                    // owner's ON_DESTROY removes the listener.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // javaObjectType gives java.lang.Boolean, not the primitive boolean class,
                        // matching the boxed type of this LiveDataHolder<Boolean>.
                        update(dataSnapshot, Boolean::class.javaObjectType)
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
