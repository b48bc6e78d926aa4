/*
 * Reads the player's referral flag at p/<uid>/r/f as a Boolean, but only once.
 * addListenerForSingleValueEvent detaches after the first result, so later changes to the node are
 * not pushed to observers.
 */
package com.lorretia.e.h.referral

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class ReferralFlagObserver(private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<Boolean>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        super.observe(lifecycleOwner, observer)
        if (playerUid == null) return

        // Each call to observe issues a new one-shot read, so observing again is how a newer flag
        // is picked up.
        database.child("p").child(playerUid).child("r").child("f")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    this@ReferralFlagObserver.update(dataSnapshot, Boolean::class.javaObjectType)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }

}
