/*
 * Exposes the player's referral code as LiveData by listening to p/<uid>/r/c. Each snapshot is
 * passed to the inherited update with String as the target type, and this happens again on every
 * later change of the node.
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

class ReferralCodeObserver(private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<String>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<String>) {
        super.observe(lifecycleOwner, observer)
        // The observer is handed to super.observe before this check, so a missing uid skips only
        // the database listener.
        if (playerUid == null) return

        database.child("p").child(playerUid).child("r").child("c")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    this@ReferralCodeObserver.update(dataSnapshot, String::class.java)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }
}
