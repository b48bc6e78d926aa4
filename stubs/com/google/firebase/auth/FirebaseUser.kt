// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the local account.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    fun reload(): Task<Void> = Tasks.forResult(null)
}
