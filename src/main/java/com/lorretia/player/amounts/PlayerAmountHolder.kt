/*
 * Routes every observeAmount call to one shared PhmAmountObserver, so all callers register on the
 * same instance.
 */
package com.lorretia.player.amounts

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class PlayerAmountHolder(database: DatabaseReference, auth: FirebaseAuth) {

    /**
     * Built on the first observeAmount call; Kotlin's default lazy is synchronized, so only one
     * instance is created.
     */
    private val phoneumAmountObserver by lazy {
        PhmAmountObserver(database, auth)
    }

    fun observeAmount(lifecycleOwner: LifecycleOwner, observer: Observer<Double>) {
        phoneumAmountObserver.observe(lifecycleOwner, observer)
    }

}
