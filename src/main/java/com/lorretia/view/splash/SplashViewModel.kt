/*
 * Checks whether the signed-in user already has a player record in the realtime database, and
 * wraps a callable cloud function that must succeed before the app continues. Both results reach
 * the splash screen only through updateState from SessionViewModel, as a ReadCurrentUserState flag
 * or an ErrorState.
 */
package com.lorretia.view.splash

import com.lorretia.R
import com.lorretia.base.SessionViewModel
import com.lorretia.model2.Player
import com.lorretia.prefs.AppPreferences
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions

class SplashViewModel(
        sharedPreferences: AppPreferences,
        database: DatabaseReference,
        auth: FirebaseAuth
) : SessionViewModel(sharedPreferences, database, auth) {

    /**
     * The uid is read once, on first use, and kept, so a later sign-in within this view model's
     * life is not seen here.
     */
    private val userId: String? by lazy {
        auth.currentUser?.uid
    }
    private val playersRef: DatabaseReference = database.child("p")

    data class ReadCurrentUserState(private val userFetched: Boolean) : ViewState(){
        fun isUserFetched(): Boolean {
            return userFetched
        }
    }

    private fun getCurrentUid(): String? {
        return userId
    }

    fun checkPlayerExists(){
        // With no signed-in user nothing is read and no state is posted.
        getCurrentUid()?.let { playerId ->
            // Players are keyed by the first 10 characters of the uid
            playersRef.child(playerId.take(10)).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    updateState(ReadCurrentUserState(false))
                }

                override fun onDataChange(dataSnapshot: com.google.firebase.database.DataSnapshot) {
                    val player = dataSnapshot.getValue(Player::class.java)
                    // The result is false when the node is empty (getValue gives null), when w is
                    // null or when w.g is null; only a set g gives true.
                    if (player?.w?.g == null) {
                        updateState(ReadCurrentUserState(false))
                    } else {
                        updateState(ReadCurrentUserState(true))
                    }
                }
            })
        }
    }

    fun runWhenReady(onSuccess: () -> Unit) {
        // The "cp" function is called with no data. Only a successful call runs onSuccess; any
        // failure posts an ErrorState with R.string.failed.
        FirebaseFunctions.getInstance().getHttpsCallable("cp").call().addOnCompleteListener { task ->
            if(task.isSuccessful){
                onSuccess()
            } else {
                updateState(ErrorState(messageResId = R.string.failed))
            }
        }
    }
}
