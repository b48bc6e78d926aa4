/*
 * Fragment base that sends the user back to the splash screen when Firebase reports no signed-in
 * user. Once the view exists, it starts the AuthViewModel listener and observes that model's
 * state.
 */
package com.lorretia.state.auth

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.lorretia.base.BaseFragment
import com.lorretia.view.splash.SplashActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AuthAwareFragment : BaseFragment() {

    private val authViewModel: AuthViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            authViewModel.startListening()
            authViewModel.state.observe(this, Observer { state->
            if (state != null) {
                // States other than AuthState are ignored.
                if (state is AuthViewModel.AuthState) {
                    if (state.currentUser == null) {
                        // A null currentUser means signed out. The activity is restarted through
                        // SplashActivity, and this fragment does nothing more.
                        SplashActivity.restart(activity as AppCompatActivity)
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

}
