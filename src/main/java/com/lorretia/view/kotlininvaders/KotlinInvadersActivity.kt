/*
 * Hosts the InvadersView game full-screen and connects it to the ad and reward flow of
 * VideoAdViewModel. onCreate reads the display size, starts observing the view model, installs the
 * game view and loads an interstitial ad. onResume starts the game view and onPause quits it. A
 * reward state updates the shared quest state and shows a non-cancelable dialog that finishes the
 * activity. Error states appear as toasts, and pressing back asks for confirmation before leaving.
 */
package com.lorretia.view.kotlininvaders

import android.graphics.Point
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorretia.R
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.ads.UnityInterstitialCallback
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.quests.QuestStateObserver
import com.lorretia.state.ErrorState
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class KotlinInvadersActivity : AppCompatActivity() {

    private var gameView: InvadersView? = null

    private val dialogHelper: DialogHelper by inject()
    private val adsHelper: AdManager by inject()
    private val viewModel: VideoAdViewModel by viewModel()

    /**
     * Gets the "mainScope" Koin scope, creating it if absent, so questState is shared within
     * that scope.
     */
    private val scope = getKoin().getOrCreateScope("mainScope", named("scope:main"))

    /**
     * Property initializers run when the activity is constructed, before onCreate, so the scope
     * and the quest observer are resolved at that point.
     */
    private val questState: QuestStateObserver = scope.get()

    private fun observeState() {
        // Bound to the activity's lifecycle, so states are delivered only while the activity is at
        // least started.
        viewModel.state.observe(this) { state ->
            if (state == null) {
                return@observe
            }

            when (state) {
                is VideoAdViewModel.VideoAdRewardState -> {
                    val isQuestReadyToComplete = state.videoAdReward.isQuestReadyToComplete
                    // update receives a Pair made of the ready flag and the constant 9.
                    questState.update(isQuestReadyToComplete to 9)

                    val message = getString(R.string.reward_info)
                    // The resource string is a format pattern, and the reward's a value fills its
                    // placeholder.
                    val dialogMessage = String.format(message, state.videoAdReward.a)
                    dialogHelper.showRateDialog(
                        this,
                        R.string.alertTitle,
                        dialogMessage,
                        cancelable = false,
                        positive = {
                        finish()
                    })
                }

                is ErrorState -> {
                    // Both toasts can appear; the second one treats messageResId as a string
                    // resource id.
                    state.error?.localizedMessage?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                    state.messageResId?.toInt()?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    /**
     * Requests the reward for this level and then bumps the view model's ad counter; the resulting
     * reward arrives through observeState.
     */
    fun startLevel(levelNumber: Int) {
        viewModel.requestVideoAdReward(levelNumber)
        viewModel.incrementAdCounter()
    }

    fun showAdIfReady() {
        if (viewModel.consumeAdEligibility()) {
            adsHelper.showInterstitialAd()
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed runs only from the positive button, so declining keeps the game
        // open.
        dialogHelper.showYesNoDialogByIds(
            this,
            R.string.started_game,
            R.string.started_game_confirm,
            positive = {
                super.onBackPressed()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The display size in pixels becomes the screen size passed to InvadersView.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        observeState()

        gameView = InvadersView(this, size)

        setContentView(gameView)

        // All three callback methods are empty, so ad start, finish and error events have no
        // effect here.
        adsHelper.loadInterstitialAd(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            object : UnityInterstitialCallback {
                override fun onAdFinished() {
                }

                override fun onAdStarted() {
                }

                override fun onError(error: String?) {
                }
            }
        )
    }

    override fun onPause() {
        super.onPause()
        // gameView is null only before onCreate assigns it, and the safe call skips the game view
        // in that case.
        gameView?.quit()
    }

    override fun onResume() {
        super.onResume()
        gameView?.start()
    }

}
