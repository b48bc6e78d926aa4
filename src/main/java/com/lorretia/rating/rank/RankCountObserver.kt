package com.lorretia.rating.rank

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.e_2
import com.lorretia.livedata.auth.PlayerLiveData

/**
 * Reads the last key "r" where RatingCountObserver reads "c", and passes the listener to d, not c.
 */
class RankCountObserver(
    private val database: e_2,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<in Int?>) {
        super.observe(lifecycleOwner, observer)

        // Nothing is attached while playerUid is null.
        playerUid?.let{
            database
                .j("p")
                .j(it)
                .j("r")
                .j("a")
                .j("c")
                .j("r")
                .d(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // Errors are dropped and observers get no value.
                    override fun onCancelled(error: DatabaseError) {}

                })
        }
    }
}
