// Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI Auth): the sign-in intent opens StandInSignInActivity.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class IdpConfig private constructor(val providerId: String) {
        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }

        class FacebookBuilder {
            fun build() = IdpConfig("facebook.com")
        }
    }

    class SignInIntentBuilder internal constructor() {
        private val intent = Intent()

        fun setAvailableProviders(idpConfigs: List<IdpConfig>) =
            apply { intent.putExtra("providers", idpConfigs.map { it.providerId }.toTypedArray()) }

        fun setLogo(logo: Int) = apply { intent.putExtra("logo", logo) }

        fun setTheme(theme: Int) = apply { intent.putExtra(StandInSignInActivity.EXTRA_THEME, theme) }

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = apply {
            intent.putExtra("tos_url", tosUrl).putExtra("privacy_url", privacyPolicyUrl)
        }

        fun setIsSmartLockEnabled(enabled: Boolean) = apply { intent.putExtra("smart_lock", enabled) }

        fun build(): Intent {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return Intent(intent).setClass(app, StandInSignInActivity::class.java)
        }
    }

    companion object {
        /**
         * Here each call makes a new AuthUI, while FirebaseUI returns one cached instance per
         * FirebaseApp.
         */
        @JvmStatic fun getInstance() = AuthUI()
    }
}
