package com.lorretia.livedata.auth

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * playerUid is fixed at construction; later auth changes never update it.
 */
open class PlayerLiveData<T> (auth: FirebaseAuth) : LiveDataHolder<T>() {

    // The player's key: the first 10 characters of the signed-in uid; null when nobody is signed in
    val playerUid = auth.currentUser?.uid?.take(10)

    /**
     * Attaches [listener] until [lifecycleOwner] is destroyed, so the listener of each observe
     * call goes with its owner instead of piling up and firing on.
     */
    protected fun Query.addValueEventListenerUntilDestroyed(lifecycleOwner: LifecycleOwner, listener: ValueEventListener) {
        addValueEventListener(listener)
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) removeEventListener(listener)
        })
    }
}
