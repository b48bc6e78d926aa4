package com.lorretia.livedata.auth

import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.auth.FirebaseAuth

/**
 * playerUid is fixed at construction; later auth changes never update it.
 */
open class PlayerLiveData<T> (auth: FirebaseAuth) : LiveDataHolder<T>() {

    // The player's key: the first 10 characters of the signed-in uid; null when nobody is signed in
    val playerUid = auth.currentUser?.uid?.take(10)

}
