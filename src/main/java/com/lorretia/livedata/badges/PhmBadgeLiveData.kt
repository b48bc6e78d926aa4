/*
 * Publishes an Int fetched once from "o/cr/pht" on every observe call, so observing again reads
 * the node again. A null playerUid keeps the observer registered but skips the read. Cancellation
 * changes nothing, and getJavaClass takes its class from the type update expects.
 */
package com.lorretia.livedata.badges

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class PhmBadgeLiveData(private val database: DatabaseReference, auth: FirebaseAuth): PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)
        if (playerUid == null){
            return
        }
        database.child("o").child("cr").child("pht").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) = update(dataSnapshot, getJavaClass())

        })
    }
}
