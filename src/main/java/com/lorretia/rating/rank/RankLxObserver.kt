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
 * Rank counterpart of RatingLxObserver: the last key is "r" and the listener goes to d.
 */
class RankLxObserver(
    private val database: e_2,
    auth: FirebaseAuth
) : PlayerLiveData<Int>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<in Int?>) {
        super.observe(lifecycleOwner, observer)

        // Each observe call with a uid passes one more listener object.
        playerUid?.let {
            database
                .j("p")
                .j(it)
                .j("r")
                .j("a")
                .j("lx")
                .j("r")
                .d(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        update(snapshot, Int::class.java)
                    }

                    // update is skipped on error, so observers keep whatever they last received.
                    override fun onCancelled(error: DatabaseError) {}
                })
        }
    }
}
