/*
 * Gives the sale screen the server time by passing the caller's callback straight to
 * ServerTimeFetcher.fetchServerTime, on top of PlayerItemsViewModel's database setup.
 */
package com.lorretia.sale

import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class SaleViewModel(database: DatabaseReference, auth: FirebaseAuth, private val mainServerRepository: ServerTimeFetcher) :
    PlayerItemsViewModel(database, auth) {

    fun requestEndTime(onSuccess: (Long) -> Unit) {
        return mainServerRepository.fetchServerTime(onSuccess)
    }

}
