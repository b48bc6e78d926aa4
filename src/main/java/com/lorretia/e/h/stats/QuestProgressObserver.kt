/*
 * Tracks one quest's progress for the player as LiveData. The four-argument observe builds the
 * database path and then calls the override. The override attaches a listener that fires on every
 * change and copies each snapshot into progress as well as into update.
 */
package com.lorretia.e.h.stats

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class QuestProgressObserver(private val database: DatabaseReference, auth: FirebaseAuth) : PlayerLiveData<Int>(auth) {

    var progress: Int? = 0
    private var path = ""

    fun observe(questKey : String, questId: String, lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        if (playerUid == null) return

        // For uid u1, key daily and id q7 this gives p/u1/q/daily/q7/p. It must be set before the
        // override runs, because the override reads path directly.
        path = "p/${playerUid}/q/$questKey/$questId/p"

        observe(lifecycleOwner, observer)
    }

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        super.observe(lifecycleOwner, observer)

        database.child(path)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    progress = dataSnapshot.getValue(Int::class.java)
                    update(dataSnapshot, Int::class.javaObjectType)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }
}
