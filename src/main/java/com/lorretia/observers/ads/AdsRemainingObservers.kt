/*
 * Holds one AdsRemainingObserver, built on first use, and forwards every observe request to it.
 */
package com.lorretia.observers.ads

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class AdsRemainingObservers(database: DatabaseReference,
                            auth: FirebaseAuth) {

    /**
     * lazy creates the observer once, and later calls reuse that same instance.
     */
    private val adsRemainingObserver by lazy { AdsRemainingObserver(database, auth) }

    fun observeRemaining(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        adsRemainingObserver.observe(lifecycleOwner, observer)
    }
}
