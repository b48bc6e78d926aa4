package com.lorretia.livedata.auth

import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.auth.FirebaseAuth

/**
 * playerUid is fixed at construction; later auth changes never update it.
 */
open class PlayerLiveData<T> (auth: FirebaseAuth) : LiveDataHolder<T>() {

    // Signed-in user's uid with its first 10 characters dropped; null when nobody is signed in
    val playerUid = auth.currentUser?.uid?.drop(10)

}
