package com.lorretia.player.stats

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class PlayerGoldObserver(
    private val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    /**
     * When playerUid is null, no database listener is attached and the observer stays registered
     * only through super.observe.
     */
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)
        if (playerUid == null) return

        // The non-null assertion relies on the check above. The value at p/uid/w/g/a is read as a
        // boxed Integer so that null fits the observer.
        database.child("p").child(playerUid!!)
            .child("w").child("g").child("a")
            .addValueEventListenerUntilDestroyed(lifecycleOwner, object : ValueEventListener{
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    update(dataSnapshot, Int::class.javaObjectType)
                }
            })
    }
}
