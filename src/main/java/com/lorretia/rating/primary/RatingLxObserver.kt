package com.lorretia.rating.primary

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.e_2
import com.lorretia.livedata.auth.PlayerLiveData

/**
 * Same as RatingCountObserver, with "lx" where it has the first "c" key.
 */
class RatingLxObserver(
    private val database: e_2,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    /**
     * super.observe runs first, so the observer is in place before the listener can call update.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in Int?>) {
        super.observe(owner, observer)

        playerUid?.let {
            database
                .j("p")
                .j(it)
                .j("r")
                .j("a")
                .j("lx")
                .j("c")
                .c(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // Errors are dropped and update is not called.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
