/*
 * Launch screen that shows the version and an animation, requires a network connection, makes sure
 * a Firebase user is signed in, and then opens MainActivity. On each resume, onResume blocks on a
 * missing connection, starts FirebaseUI sign-in when there is no user, or reloads the user and
 * asks the view model whether a player record exists. Separately, onCreate waits two seconds and
 * then observes the view-model state. A ReadCurrentUserState decides whether the callable in
 * runWhenReady must succeed before MainActivity opens, and an ErrorState with a message shows a
 * toast.
 */
package com.lorretia.view.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import app.ext.isNetworkAvailable
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.state.ErrorState
import com.lorretia.view.main.MainActivity
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SplashActivity : AppCompatActivity() {

    private val splashViewModel: SplashViewModel by lazy {
        getViewModel(SplashViewModel::class, null, null)
    }

    private val dialogHelper: DialogHelper by lazy {
        getKoin().rootScope
                .get(DialogHelper::class, null, null)
    }

    /**
     * This is the delay before the state is observed, so the splash stays up for about two seconds
     * even if the player check answers sooner.
     */
    private val splashDelayMillis:Long = 2000

    private fun observeUserState(){
        // With no connection nothing is observed, and onResume shows the blocking dialog instead.
        if (isNetworkAvailable(this)) {
            splashViewModel.state.observe(this) {
                when (it) {
                    is SplashViewModel.ReadCurrentUserState -> {
                        // A false flag comes from a cancelled read or a record without w.g.
                        // MainActivity then opens only if the callable succeeds, and otherwise an
                        // ErrorState is posted, which shows a toast.
                        if (!it.isUserFetched()) {
                            splashViewModel.runWhenReady {
                                openMain()
                                // Finishing keeps the splash out of the back stack, and the same
                                // holds for the direct path below.
                                finish()
                            }
                        } else {
                            openMain()
                            finish()
                        }
                    }
                    is ErrorState -> {
                        it.messageResId?.let { message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
        }
    }

    private fun openMain() {
        // The "screen_id" extra is copied into a fresh bundle so MainActivity gets only that
        // value.
        if(intent.extras != null && intent.hasExtra("screen_id")) {
            val args = Bundle()
            args.putString("screen_id", intent.getStringExtra("screen_id"))
            MainActivity.startWithExtras(this, args)
        }else{
            MainActivity.start(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val versionTextView = findViewById<TextView>(ResourceIds.version_text_view)
        // The version number is a fixed string placed into the resource template, not read from
        // the package info.
        val version = String.format(getString(R.string.version_text), "1.3.3")
        versionTextView.setText(version)
        val loadingShip = findViewById<ImageView>(ResourceIds.loading_ship)
        val animation = AnimationUtils.loadAnimation(loadingShip.context, R.anim.wobblefast)
        loadingShip.startAnimation(animation)

        // The Handler runs the delayed task on the thread that created it, here the main thread,
        // as observe requires.
        Handler().postDelayed({observeUserState()}, splashDelayMillis)
    }

    override fun onResume() {
        super.onResume()
        if (!isNetworkAvailable(this)) {
            // The dialog cannot be dismissed, and its positive button finishes the activity, so
            // the app cannot go on offline.
            dialogHelper.showInfoDialogByIds(this, R.string.internet_connection_required, R.string.internet_connection_required_desc, cancelable = false, positive = this::finish)
        } else {
            when{
                // Coming back from the sign-in screen calls onResume again, so after a login the
                // else branch runs and checks the player.
                FirebaseAuth.getInstance().currentUser == null -> {
                    val providers = listOf(AuthUI.IdpConfig.GoogleBuilder().build(),
                            AuthUI.IdpConfig.FacebookBuilder().build())
                    startActivityForResult(
                            AuthUI.getInstance()
                                    .createSignInIntentBuilder()
                                    .setAvailableProviders(providers)
                                    .setLogo(R.drawable.login_logo)
                                    .setTheme(R.style.AppTheme_LoginScreen)
                                    .setTosAndPrivacyPolicyUrls("https://publisher.example/privacypolicycp.html",
                                            "https://publisher.example/privacypolicycp.html")
                                    .setIsSmartLockEnabled(false)
                                    .build(), 123)
                }
                else -> {
                    // Reload fetches the account from the server again before the player check,
                    // and only a successful reload starts that check.
                    FirebaseAuth.getInstance().currentUser?.reload()?.addOnCompleteListener { task->
                        if (task.isSuccessful) {
                            splashViewModel.checkPlayerExists()
                        } else {
                            dialogHelper.showInfoDialogByIds(this, R.string.email_confirmation_error, R.string.email_confirmation_error_desc)
                        }
                    }


                }
            }
        }
    }

    companion object Launcher{
        /**
         * Relaunches the app from the splash: finishAffinity closes this task's activities, and
         * the flags start SplashActivity as the root of a fresh task.
         */
        fun restart(activity: AppCompatActivity) {
            val intent = Intent(activity, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.finishAffinity()
            activity.startActivity(intent)
        }
    }
}
