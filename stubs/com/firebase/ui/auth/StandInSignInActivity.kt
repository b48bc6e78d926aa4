// Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity): signs the device's local
// account in (FirebaseAuth.signInLocalUser) and finishes with RESULT_OK; no provider is contacted.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth

class StandInSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).let { if (it != 0) setTheme(it) }
        super.onCreate(savedInstanceState)
        FirebaseAuth.signInLocalUser()
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_THEME = "theme"
    }
}
