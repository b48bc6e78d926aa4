/*
 * Runs a 31-second tap game: one of nine images is shown at random every 500 ms, and tapping the
 * visible one adds 2 points. The start button shows a ready text, then after 2 s resets the score,
 * starts the countdown and the highlight loop, and locks the close button and back press. When the
 * countdown ends, the score goes to the view model as a reward claim, and loading stays on screen
 * until the observer gets a result or error. After a further 1.7 s the controls come back, and an
 * interstitial may be shown. onDestroyView stops the timer, the loop and the music.
 */
package com.lorretia.minigame.asteroid

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setupButton as setIconAndClick
import app.ext.setOnClick as setOnDebouncedClick
import com.lorretia.R
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.ads.UnityInterstitialCallback
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.quests.QuestStateObserver
import com.lorretia.countdown.CountdownHolder
import com.lorretia.audio.BattleAudioPlayer as GameController
import com.lorretia.state.ErrorState
import com.lorretia.base.BaseFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.ArrayList
import java.util.Random

class AsteroidMinigameFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_minigame

    /**
     * gameController and questState come from this named Koin scope, while the other helpers are
     * injected lazily.
     */
    private val koinScope = getKoin().getScope("mainScope")

    /**
     * Lazy cast, so hosting this fragment in any other activity throws ClassCastException on first
     * use.
     */
    private val mainActivity: MainActivity by lazy {
        activity as MainActivity
    }
    private val gameController: GameController = koinScope.get()

    /**
     * Empty until onViewCreated fills it with imageView1 to imageView9 in that order; the
     * highlight runnable needs it non-empty, because nextInt(0) throws.
     */
    private var imageArray = ArrayList<ImageView>()
    private val handler = Handler()
    /**
     * A no-op placeholder until initHighlightRunnable runs. removeCallbacks matches by identity,
     * so the same instance must be posted and removed.
     */
    private var highlightRunnable: Runnable = Runnable{}

    private val gameViewModel by lazy {
        getViewModel<VideoAdRewardViewModel>()
    }
    private val storage: CountdownHolder by inject()

    private val dialogHelper: DialogHelper by inject()

    private val adHelper: AdManager by inject()
    private val questState: QuestStateObserver = koinScope.get()
    private var score = 0
    /**
     * Assigned only in onViewCreated; startGame and onDestroyView both rely on that having run.
     */
    private lateinit var gameTime: CountDownTimer

    /**
     * Each run hides every image, shows one index from 0 to 8, and reposts itself after 500 ms.
     * The loop therefore only ends through removeCallbacks, and the same image may be picked twice
     * in a row.
     */
    private fun initHighlightRunnable() {
        highlightRunnable = Runnable {
            imageArray.forEach { image ->
                image.visibility = View.INVISIBLE
            }
            val random = Random()
            val index = random.nextInt(imageArray.size)
            imageArray[index].visibility = View.VISIBLE

            // This reads the property, which by now holds this lambda, so the loop reposts itself.
            handler.postDelayed(highlightRunnable, 500)
        }
    }

    private fun addScore() {
        // Each hit is worth 2, so ten hits show a score of 20.
        score += 2

        val scoreTextView: TextView = requireView().findViewById(R.id.text_score)
        scoreTextView.text = String.format(getString(R.string.score), score)

        gameController.playHit()
    }

    private fun observeGameState() {
        // Bound to viewLifecycleOwner, so results arriving after the view is gone are not
        // delivered.
        gameViewModel.state.observe(viewLifecycleOwner) { state ->
            if (state == null) {
                return@observe
            }

            // Any non-null state closes the loading indicator that finishGame opened.
            mainActivity.dismissLoading()

            when (state) {
                is VideoAdRewardViewModel.VideoAdRewardResult -> {
                    // Passes the quest-ready flag together with the fixed value 10 to the quest
                    // observer.
                    questState.update(Pair(state.videoAdReward.isQuestReadyToComplete, 10))
                    val message = String.format(getString(R.string.reward_info), state.videoAdReward.a)
                    // Dismissing the reward dialog pops this fragment off the back stack.
                    dialogHelper.showInfoDialog(context, R.string.alertTitle, message, null, false) {
                        fragmentManager?.popBackStack()
                    }
                }
                is ErrorState -> {
                    // Both the exception text and the resource message can be present, giving two
                    // toasts.
                    state.error?.localizedMessage?.let { showToast(it) }
                    state.messageResId?.let { showToast(it) }
                }
                else -> Unit
            }
        }
    }

    private fun finishGame(score: Int) {
        // The claim goes out before the ad counter is advanced. The counter is read later in
        // onFinish's delayed block.
        gameViewModel.claimVideoAdReward(score)
        gameViewModel.nextAdCount()

        mainActivity.showLoading() // Dismiss in observer
    }


    private fun startGame() {
        requireView().findViewById<TextView>(R.id.text_ready).visibility = View.VISIBLE

        // The ready text stays up for 2000 ms before the round actually begins.
        runDelayed(2000) {
            requireView().findViewById<TextView>(R.id.text_ready).visibility = View.INVISIBLE

            score = 0
            gameController.playStartMinigame()

            val scoreText = requireView().findViewById<TextView>(R.id.text_score)
            scoreText.text = String.format(getString(R.string.score), score)

            gameTime.start()

            handler.post(highlightRunnable)

            // The close button and back press stay locked for the whole round and are restored
            // only in onFinish's delayed block.
            requireView().findViewById<ScaleButton>(R.id.close_button).visibility = View.INVISIBLE
            mainActivity.backPressEnabled = false

            scoreText.visibility = View.VISIBLE
            requireView().findViewById<TextView?>(R.id.text_timeleft)?.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cancels the injected countdown holder along with this screen's own timer and loop.
        storage.cancel()
        // A round cut short by the view's end stops with it.
        gameTime.cancel()
        handler.removeCallbacks(highlightRunnable)
        gameController.stopMainBattle()
        mainActivity.navigator.show()
        releaseViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val backgroundImage = requireView().findViewById<ImageView>(R.id.image_background)
        backgroundImage.loadImage(R.drawable.background_asteroid_screen)

        imageArray = arrayListOf(
            requireView().findViewById(R.id.imageView1),
            requireView().findViewById(R.id.imageView2),
            requireView().findViewById(R.id.imageView3),
            requireView().findViewById(R.id.imageView4),
            requireView().findViewById(R.id.imageView5),
            requireView().findViewById(R.id.imageView6),
            requireView().findViewById(R.id.imageView7),
            requireView().findViewById(R.id.imageView8),
            requireView().findViewById(R.id.imageView9)
        )
        mainActivity.navigator.hide()
        gameController.playMainBattle()

        // All images start hidden, so nothing can score before a round starts.
        imageArray.forEach { image ->
            image.visibility = View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.text_ready).visibility = View.INVISIBLE

        initHighlightRunnable()
        observeGameState()

        requireView().findViewById<TextView>(R.id.text_score).visibility = View.INVISIBLE
        requireView().findViewById<TextView?>(R.id.text_timeleft)?.visibility = View.INVISIBLE

        requireView().findViewById<ScaleButton?>(R.id.close_button)?.apply {
            setIconAndClick(R.drawable.button_close) {
                // Pops back first, then plays the tap sound.
                setOnDebouncedClick {
                    fragmentManager?.popBackStack()
                    gameController.playTap()
                }
            }
        }

        requireView().findViewById<ScaleButton?>(R.id.button_start)?.apply {
            setOnDebouncedClick {
                // The start button hides itself so a second tap cannot start an overlapping round.
                visibility = View.INVISIBLE
                startGame()
            }
        }

        requireView().findViewById<TextView?>(R.id.text_score)?.apply {
            text = String.format(getString(R.string.score), score)
        }

        // Loading is dismissed when the ad starts or fails; finishing does nothing here.
        adHelper.loadInterstitialAd(activity, "ca-app-pub-0000000000000000/0000000000", object :
            UnityInterstitialCallback {
            override fun onAdStarted() {
                mainActivity.dismissLoading()
            }

            override fun onAdFinished() {
            }

            override fun onError(message: String?) {
                mainActivity.dismissLoading()
            }
        })

        // 31000 ms with a 1000 ms interval. The first tick sees about 30999 ms, which integer
        // division shows as 30, and later ticks count down from there.
        gameTime = object : CountDownTimer(31000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val timerValue = millisUntilFinished / 1000
                // Uses the nullable view so a tick with no view attached changes nothing.
                this@AsteroidMinigameFragment.view?.findViewById<TextView?>(R.id.text_timeleft)?.text =
                    String.format(getString(R.string.time), timerValue)
            }

            override fun onFinish() {
                this@AsteroidMinigameFragment.view?.findViewById<TextView?>(R.id.text_timeleft)?.text =
                    getString(R.string.game_over)
                // Stops the highlight loop before the images are hidden, so no image reappears
                // after game over.
                handler.removeCallbacks(highlightRunnable)

                imageArray.forEach { image ->
                    image.visibility = View.INVISIBLE
                }

                finishGame(score)
                gameController.playSmallWin()

                // After 1700 ms the close and start buttons reappear and back press is enabled
                // again.
                runDelayed(1700) {
                    requireView().findViewById<ScaleButton>(R.id.close_button).visibility =
                        View.VISIBLE
                    requireView().findViewById<ScaleButton>(R.id.button_start).visibility =
                        View.VISIBLE

                    mainActivity.backPressEnabled = true

                    // The interstitial is shown only when this call returns true.
                    if (gameViewModel.resetAdCountIfFull()) {
                        adHelper.showInterstitialAd()
                    }
                }
            }
        }

        // All nine images share the same handler. Only the visible image receives touches, and the
        // debounce limits rapid repeat taps.
        requireView().findViewById<ImageView>(R.id.imageView1).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView2).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView3).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView4).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView5).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView6).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView7).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView8).setOnDebouncedClick {
            addScore()
        }
        requireView().findViewById<ImageView>(R.id.imageView9).setOnDebouncedClick {
            addScore()
        }
    }

    /**
     * Empty override, called last in onDestroyView.
     */
    override fun releaseViews() {
    }

}
