/*
 * Supplies observers with a live Int from a fixed path of shared data, independent of which user
 * is signed in.
 */
package com.lorretia.livedata.global

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class GlobalCrPowerLiveData (private val database: DatabaseReference) : LiveDataHolder<Int>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        // No uid is involved, so every call goes on to attach a listener regardless of sign-in
        // state.
        super.observe(lifecycleOwner, observer)
        // Each observe call adds its own listener on this path, and each one fires on every change
        // there.
        database.child("o").child("cr").child("p")
                .addValueEventListener(object : ValueEventListener
                {
                    override fun onDataChange(dataSnapshot: DataSnapshot)
                    {
                        // javaObjectType gives java.lang.Integer, the boxed class matching this
                        // LiveDataHolder<Int>.
                        update(dataSnapshot, Int::class.javaObjectType)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }
}
