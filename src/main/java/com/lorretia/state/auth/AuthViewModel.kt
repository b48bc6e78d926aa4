/*
 * Publishes Firebase authentication changes as AuthState. startListening registers an
 * AuthStateListener on the default FirebaseAuth instance, which reports the current user when
 * registered and again on each sign-in or sign-out. onCleared removes the stored listener when the
 * view model is discarded.
 */
package com.lorretia.state.auth

import com.lorretia.base.ViewStateViewModel
import com.lorretia.state.ViewState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

open class AuthViewModel : ViewStateViewModel() {

    /**
     * currentUser is null when no one is signed in.
     */
    data class AuthState(val currentUser: FirebaseUser?) : ViewState()

    /**
     * Kept as a field so onCleared can unregister the same listener instance.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null
    private val auth = FirebaseAuth.getInstance()

    fun startListening() {
        authListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                updateState(AuthState(firebaseAuth.currentUser))
            }
        }
        authListener?.let { auth.addAuthStateListener(it) }
    }

    override fun onCleared() {
        super.onCleared()
        authListener?.let { auth.removeAuthStateListener(it) }
    }
}
