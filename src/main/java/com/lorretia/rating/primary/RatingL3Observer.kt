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
 * Uses "l3" where RatingLxObserver uses "lx".
 */
class RatingL3Observer(
    private val database: e_2,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<in Int?>) {
        super.observe(lifecycleOwner, observer)

        // With no uid no listener is passed, and the observer never gets a value from here.
        playerUid?.let {
            database
                .j("p")
                .j(it)
                .j("r")
                .j("a")
                .j("l3")
                .j("c")
                .c(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Int::class.java has to match the Int type parameter.
                        update(snapshot, Int::class.java)
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
