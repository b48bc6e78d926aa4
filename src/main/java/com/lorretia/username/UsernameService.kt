/*
 * Saves the chosen username by calling the "su" callable function with the name under the key
 * "un", and only when a playerId is present; otherwise nothing is sent or emitted. Success emits
 * UsernameSaved, which UsernameFragment turns into navigation to trades. Any failure emits an
 * ErrorState with only the generic message resource and drops the task's exception.
 */
package com.lorretia.username

import com.lorretia.R
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

class UsernameService(database: DatabaseReference, auth: FirebaseAuth) : PlayerItemsViewModel(database, auth) {

    class UsernameSaved : ViewState()

    fun setUsername(name: String) {
        playerId?.let {
            val data = hashMapOf("un" to name)
            FirebaseFunctions.getInstance().getHttpsCallable("su")
                .call(data)
                .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        if(task.isSuccessful) {
                            updateState(UsernameSaved())
                        } else {
                            updateState(ErrorState(messageResId = R.string.an_error_occurred))
                        }
                    }
                })
        }
    }
}
