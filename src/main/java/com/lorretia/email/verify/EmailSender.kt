package com.lorretia.email.verify

import com.lorretia.base.PlayerItemsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions

class EmailSender(
    database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerItemsViewModel(
    database, auth
) {

    fun sendEmail(email: String) {
        // Without a player, nothing is sent and no error is shown.
        if (playerId == null) return

        val data = hashMapOf("email" to email)
        // The completion result is ignored, so a failed call goes unreported.
        FirebaseFunctions.getInstance().getHttpsCallable("es").call(data).addOnCompleteListener {
            // The call result is not used
        }
    }

}
