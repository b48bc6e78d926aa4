/*
 * Supplies observers with a live Long from a fixed shared path, the same for every user.
 */
package com.lorretia.livedata.global

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class GlobalSdTimeLiveData (private val database: DatabaseReference) : LiveDataHolder<Long>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        // The observer is registered before the listener is added, and no uid check applies to
        // this shared value.
        super.observe(lifecycleOwner, observer)
        // Each observe call attaches a separate listener to this path; every one of them runs on
        // each change.
        database.child("o").child("sd").child("t")
                .addValueEventListener(object : ValueEventListener
                {
                    override fun onDataChange(dataSnapshot: DataSnapshot)
                    {
                        // javaObjectType yields java.lang.Long, the boxed class matching the Long
                        // type parameter.
                        update(dataSnapshot, Long::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
