/*
 * Holds a single ShovelObserver, created lazily from the constructor's dependencies on first
 * access of shovelObserver and then shared by every caller of this holder.
 */
package com.lorretia.shovel

import com.lorretia.shovel.observer.ShovelObserver
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class ShovelObserverHolder(
    mainServerRepository: ServerTimeFetcher,
    database: DatabaseReference,
    auth: FirebaseAuth,
    sharedPreferences: AppPreferences
) {
    val shovelObserver: ShovelObserver by lazy {
        ShovelObserver(mainServerRepository, database, auth, sharedPreferences)
    }
}
