/*
 * Calls the Firebase callable function "es" with the address under the key "email" and publishes
 * the result as view state through updateState.
 */
package com.lorretia.email.verify

import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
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
        // With no playerId nothing is sent and no state is published.
        if (playerId == null) return

        val data = hashMapOf("email" to email)
        // A sent address is published as EmailSentState, a failed call as an ErrorState.
        FirebaseFunctions.getInstance().getHttpsCallable("es").call(data).addOnCompleteListener {
            updateState(if (it.isSuccessful) EmailSentState() else ErrorState(it.exception))
        }
    }

    /**
     * Carries no data.
     */
    class EmailSentState : ViewState()

}
