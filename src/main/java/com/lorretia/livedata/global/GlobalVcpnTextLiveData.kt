/*
 * Supplies observers with a live string from a fixed shared path, the same for every user.
 */
package com.lorretia.livedata.global

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class GlobalVcpnTextLiveData (private val database: DatabaseReference) : LiveDataHolder<String>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<String>) {
        // The observer is registered before the listener is added, and no uid check applies to
        // this shared value.
        super.observe(lifecycleOwner, observer)
        // Each observe call attaches a separate listener to this path; every one of them runs on
        // each change.
        database.child("o").child("vCPn")
                .addValueEventListener(object : ValueEventListener
                {
                    override fun onDataChange(dataSnapshot: DataSnapshot)
                    {
                        // The snapshot and the String class are passed to update from
                        // LiveDataHolder.
                        update(dataSnapshot, String::class.java)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
