// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): one local account on this device,
// signed in by the FirebaseUI stand-in screen (com.firebase.ui.auth.StandInSignInActivity) or by signInLocalUser.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String? get() = currentUser?.uid

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        notify(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signOut() = change(null)

    private fun change(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { notify(it) }
    }

    private fun notify(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()
        private var localUser: FirebaseUser? = null

        @JvmStatic fun getInstance() = instance

        /** Sets the device's local account (not signed in); the sign-in screen signs this one in. */
        @JvmStatic @JvmOverloads
        fun setLocalUser(uid: String = newUid(), email: String? = null, displayName: String? = null): FirebaseUser =
            FirebaseUser(uid, email, displayName).also { localUser = it }

        /** Signs the local account in (made with a generated 28-character uid on first use), or the one given. */
        @JvmStatic @JvmOverloads
        fun signInLocalUser(uid: String? = null, email: String? = null, displayName: String? = null): FirebaseUser {
            val user = if (uid != null) setLocalUser(uid, email, displayName) else localUser ?: setLocalUser()
            instance.change(user)
            return user
        }

        /** Signed out, no listeners, no local account. */
        @JvmStatic fun reset() {
            instance.listeners.clear()
            instance.currentUser = null
            localUser = null
        }

        private fun newUid(): String {
            val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            return (1..28).map { chars.random() }.joinToString("")
        }
    }
}
