/*
 * Handles referral codes. submitCode looks a code up under r and publishes Found or NotFound, and
 * rewardReferrer then sends that referrer to the rr callable, publishing Rewarded or an error.
 */
package com.lorretia.referral

import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.PlayerItemsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions

class ReferralCodeViewModel(database: DatabaseReference, auth: FirebaseAuth) : PlayerItemsViewModel(database, auth) {
    fun submitCode(code: String) {
        // A one-shot read of r/<code>. A stored value of any type is passed on as its string form.
        database.child("r").child(code).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) { updateState(ErrorState(databaseError.toException())) }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // An absent node reads as null, so an unknown code gives NotFound rather than an
                // error.
                if (dataSnapshot.value == null) updateState(NotFound())
                else updateState(Found(dataSnapshot.value.toString()))
            }
        })
    }

    fun checkPendingReferral() {
        // Returns at once, without calling nfCP, when playerId is null.
        playerId ?: return
        FirebaseFunctions.getInstance().getHttpsCallable("nfCP")
            .call().addOnCompleteListener { task ->
            }
    }

    fun rewardReferrer(referralUid: String) {
        // The key name must match the parameter the rr callable reads.
        val input = hashMapOf("referrer" to referralUid)
        FirebaseFunctions.getInstance().getHttpsCallable("rr")
            .call(input).addOnCompleteListener { task ->
                if (task.isSuccessful) updateState(Rewarded())
                else updateState(ErrorState(task.exception))
            }
    }

    class NotFound : ViewState()
    class Found(val referralUid: String) : ViewState()
    class Rewarded : ViewState()
}
