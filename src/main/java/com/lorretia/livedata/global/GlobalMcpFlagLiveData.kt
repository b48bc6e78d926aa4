/*
 * Supplies observers with a live Boolean from a fixed shared path, the same for every user.
 */
package com.lorretia.livedata.global

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class GlobalMcpFlagLiveData (private val database: DatabaseReference) : LiveDataHolder<Boolean>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        // The observer is registered before the listener is added, and no uid check applies to
        // this shared value.
        super.observe(lifecycleOwner, observer)
        // Each observe call attaches a separate listener to this path; every one of them runs on
        // each change.
        database.child("o").child("mCP")
                .addValueEventListener(object : ValueEventListener
                {
                    override fun onDataChange(dataSnapshot: DataSnapshot)
                    {
                        // java.lang.Boolean, from javaObjectType, matches the boxed type parameter
                        // of this holder.
                        update(dataSnapshot, Boolean::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
