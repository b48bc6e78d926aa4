package com.lorretia.experience

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.e_2
import com.lorretia.livedata.auth.PlayerLiveData

/**
 * Total experience is a Long, unlike the Int level and gained values.
 */
class TotalExperienceObserver(
    private val database: e_2,
    auth: FirebaseAuth
) : PlayerLiveData<Long>(auth) {

    override fun observe(owner: LifecycleOwner, observer: Observer<in Long?>) {
        super.observe(owner, observer)
        // Nothing is attached while playerUid is null.
        playerUid?.let {
            database
                .j("p")
                .j(it)
                .j("s")
                .j("xp")
                .d(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Long::class.java has to match the Long type parameter.
                        update(snapshot, Long::class.java)
                    }

                    // Errors are dropped and update is not called.
                    override fun onCancelled(error: DatabaseError) {}
                })

        }
    }
}
