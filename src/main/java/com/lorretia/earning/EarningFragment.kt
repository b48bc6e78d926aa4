/*
 * Runs a 24-hour earning session screen: the user starts a session through a confirm dialog,
 * watches a countdown and a pending balance, then claims once the day is over. Starting and
 * claiming go through the view model, and its state LiveData drives the UI through
 * EarningDetailsLoaded, QuestStatusLoaded, QuestNotFound and ErrorState. When the view is created,
 * the rate and last-claim timestamp observers choose between the start button, the counting UI and
 * the claim state. They decide by comparing the last claim against a server time from
 * fetchLastEarnTime. A CountDownTimer updates the timer text each second and ends in the claim
 * state, while a Handler loop recomputes the pending balance every five minutes.
 */
package com.lorretia.earning

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Slide
import androidx.work.Data
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.roundTo2
import app.ext.runDelayed
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.base.BaseFragment
import com.lorretia.core.helper.NotificationHandler
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.observers.rates.RateObservers
import com.lorretia.quests.QuestStateObserver
import com.lorretia.state.ErrorState
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class EarningFragment : BaseFragment() {
    /**
     * Flipped after each coin tap, and picks which face image flips out on the next tap.
     */
    private var coinFront: Boolean = false
    /**
     * Set on pause and by the back button. While it is true, a running countdown cancels itself on
     * its next tick, and onResume reads it to know whether a restart is due.
     */
    private var paused: Boolean = false
    /**
     * Server time in ms for the current session, set by the timestamp observer or by
     * EarningDetailsLoaded. The pending balance and endTime are both measured from it.
     */
    private var lastClaimTime: Long = 0
    /**
     * Full-day amount from rateObservers. The counting UI divides it by 24 and 60 for a per-minute
     * rate, and the claim state shows it truncated to an Int.
     */
    private var rate = 0.0
    /**
     * Holds lastClaimTime plus 86,400,000 ms while a session counts. onFinish sets it back to 0,
     * so onResume only restarts a countdown when it is non-zero.
     */
    private var endTime: Long = 0
    /**
     * lateinit, so it is assigned in onViewCreated before any counting or refresh code posts to
     * it.
     */
    lateinit var mainHandler: Handler
    private var currentTime: Long = 0
    private var ratePerMinute: Double = 0.0
    private var pendingBalance: Double = 0.0
    /**
     * The last timer made by createCountDown, kept so the next call can cancel it.
     */
    private var countDown: CountDownTimer? = null
    override val layoutId: Int = R.layout.fragment_earning
    /**
     * Resolved at construction. earningService and questState come from this shared Koin scope,
     * while the other helpers are injected.
     */
    private val scope = getKoin().getScope("mainScope")
    private val earningService: HomeAudioPlayer = scope.get()
    private val viewModel by viewModel<EarningRepository>()
    private val dialogHelper: DialogHelper by inject()
    private val rateObservers: RateObservers by inject()
    private val questState: QuestStateObserver = scope.get()
    /**
     * lazy caches the first lookup, so the result of the cast, null included, is kept from then
     * on.
     */
    private val mainActivity: MainActivity? by lazy {
        getActivity() as MainActivity?
    }

    /**
     * A single instance, so removeCallbacks can find and drop the loop it posted.
     */
    private val refreshTask = RefreshTask()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        enterTransition?.let { (it as Slide).onTransitionStart { it.onTransitionEnd { } } }
    }

    /**
     * Schedules itself 300,000 ms (five minutes) ahead before each refresh, so once posted it
     * keeps running until removeCallbacks drops it.
     */
    private inner class RefreshTask : Runnable {
        override fun run() {
            mainHandler.postDelayed(this, 5 * 60 * 1000)
            refreshBalance()
        }
    }

    /**
     * Gets the server time and sets the pending balance to whole elapsed minutes times
     * ratePerMinute. Example: 7,530,000 ms since lastClaimTime gives 125 minutes, because integer
     * division drops the 30 s. At a ratePerMinute of 0.5 that is 62.5 before roundTo2.
     */
    fun refreshBalance() {

        viewModel.fetchLastEarnTime {

            currentTime = it
            var minutes = (currentTime - lastClaimTime) / 60000
            pendingBalance = ratePerMinute * minutes
            // view? keeps this from throwing if the callback runs after the view is destroyed.
            view?.findViewById<TextView>(R.id.text_pending_balance)?.text = pendingBalance.roundTo2().toString()
        }
    }

    /**
     * Stops the balance loop and marks the screen paused. The countdown is not cancelled here; it
     * stops itself on its next tick.
     */
    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(refreshTask)
        paused = true

    }

    override fun onResume() {
        super.onResume()
        // A session still counting when paused counts on from the server time, or, once past its
        // end, ends in the claim state as onFinish does.
        if (paused && endTime != 0L) viewModel.fetchLastEarnTime {
            if (it < endTime) applyCountingUi(it) else createCountDown(0).start()
        }
        // Cleared at once, before the server time arrives, so the countdown started in the
        // callback is not cancelled by its own first tick.
        paused = false
    }


    /**
     * Wires up the coin flip, the observers and the buttons. mainHandler is created before the
     * observers are registered, so any counting state they trigger can post to it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupCoinFlip()

        val balance = requireView().findViewById<TextView>(R.id.text_pending_balance)
        // Stays hidden until a session is counting or ready to claim.
        balance.visibility = View.INVISIBLE

        mainHandler = Handler(Looper.getMainLooper())
        observeRates()
        observeEarningState()

        with(requireView().findViewById<ScaleButton>(R.id.back_button)) {
            setBackgroundRes(R.drawable.button_close)
            setOnClick {
                // Leaving stops the refresh loop and sets paused, so the running countdown stops
                // on its next tick.
                mainHandler.removeCallbacks(refreshTask)
                paused = true
                fragmentManager?.popBackStack()
            }
        }

        val earnButton = requireView().findViewById<ScaleButton>(R.id.button_earn)
        earnButton.setBackgroundRes(R.drawable.button_background)
        // Plays a tap and asks for confirmation. On yes, the button shows the connecting text and
        // stays disabled until an ErrorState or a later QuestStatusLoaded enables it again.
        earnButton.setOnClick {
            earningService.playTap()
            dialogHelper.showYesNoDialogByIds(
                earnButton.context,
                R.string.start_earning,
                R.string.start_earning_desk,
                positive = {
                    earnButton.text = getString(R.string.connecting)
                    earnButton.isEnabled = false

                    mainActivity?.showLoading()
                    viewModel.checkEarningDetails()

                }
            )
        }

        with(requireView().findViewById<TextView>(R.id.text_pending_balance)) {
            // Tapping the balance only plays a tap sound and a one-time shake.
            this.setOnClick {
                earningService.playTap()
                val reward = this
                reward.startAnimation(
                    AnimationUtils.loadAnimation(
                        reward.context,
                        R.anim.shakeonce
                    )
                )

            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeRates() {

        // Null values are skipped, so rate keeps its last value.
        rateObservers.rateObserver.observe(viewLifecycleOwner, Observer {
            it?.let {
                rate = it
            }

        })

        rateObservers.timestampObserver.observe(viewLifecycleOwner, Observer {
            it?.let {
                // A value of 0 means no session has been started, so only the start button is
                // shown.
                if (it != 0L) {
                    lastClaimTime = it

                    viewModel.fetchLastEarnTime {

                        // Ready only when the server time is strictly past 86,400,000 ms from
                        // lastClaimTime. At exactly 24 h, the counting UI starts a zero-length
                        // countdown, which finishes at once into the claim state.
                        val isReady = it > lastClaimTime + 24 * 60 * 60 * 1000

                        if (isReady) {

                            showClaimState()
                        } else {
                            applyCountingUi(it)
                        }

                    }


                } else {
                    val button = requireView().findViewById<ScaleButton>(R.id.button_earn)
                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_circle)
                    button.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE
                }


            }
        })


    }

    /**
     * Resumes a session that is already running, sizing the countdown from the server time.
     * Example: a lastClaimTime of 1,000,000 and a serverTime of 4,600,000 give an endTime of
     * 87,400,000 and a countdown of 82,800,000 ms, about 23 hours. The timer shows the
     * establishing text until the first tick.
     */
    private fun applyCountingUi(serverTime: Long) {

        val digTruck = requireView().findViewById<ImageView>(R.id.dig_truck)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_circle)
        val claimTimer = requireView().findViewById<TextView>(R.id.text_timer)
        val balance = requireView().findViewById<TextView>(R.id.text_pending_balance)
        val button = requireView().findViewById<ScaleButton>(R.id.button_earn)

        progressBar?.visibility = View.INVISIBLE
        claimTimer?.let {

            it.visibility = View.VISIBLE
            it.text = getString(R.string.establishing)

        }
        balance.visibility = View.VISIBLE

        val rotateAnimation = AnimationUtils.loadAnimation(digTruck.context, R.anim.dig)
        digTruck.startAnimation(rotateAnimation)



        // Not rounded here. A rate of 1440 gives 1440 / 24 / 60 = 1.0 per minute.
        ratePerMinute = (rate / 24) / 60
        currentTime = serverTime
        endTime = lastClaimTime + 24 * 60 * 60 * 1000
        val countDown = createCountDown(endTime - currentTime)
        countDown.start()
        // A restart after a pause or a new view keeps one refresh loop.
        mainHandler.removeCallbacks(refreshTask)
        // Posting runs the first refresh straight away, then every five minutes after that.
        mainHandler.post(refreshTask)


        button?.let {

            it.visibility = View.VISIBLE
            // Stays disabled while counting; onFinish enables it again for claiming.
            it.isEnabled = false
            it.text = getString(R.string.earning)

        }

    }


    /**
     * Reacts to each view-model result. All four handled states dismiss the loading overlay that
     * was shown when the request was made.
     */
    private fun observeEarningState() {
        viewModel.state.observe(viewLifecycleOwner, Observer {

            it?.let {
                when (it) {

                    is EarningRepository.QuestStatusLoaded -> {

                        // A claim succeeded: the timer and balance are hidden, the dig animation
                        // stops and the reward amount from questStatus.a is shown.
                        earningService.playReceiveDig()

                        val claimTimer = requireView().findViewById<TextView>(R.id.text_timer)
                        claimTimer?.visibility = View.INVISIBLE

                        val balance = requireView().findViewById<TextView>(R.id.text_pending_balance)
                        balance.visibility = View.INVISIBLE

                        val setanim = requireView().findViewById<ImageView>(R.id.dig_truck)

                        setanim.clearAnimation()

                        val claim = requireView().findViewById<TextView>(R.id.text_claim_earn)
                        claim.alpha = 1f
                        claim.text = String.format(getString(R.string.spinreward), it.questStatus.a.toString())
                        claim.startAnimation(
                            AnimationUtils.loadAnimation(
                                context,
                                R.anim.goldreward
                            )
                        )

                        // Hides the reward text 1700 ms later. view? skips this if the view is
                        // gone by then.
                        runDelayed(1700) {
                            view?.findViewById<TextView>(R.id.text_claim_earn)?.alpha =
                                0f
                        }

                        val mBackButton = requireView().findViewById<ScaleButton>(R.id.back_button)
                        mBackButton.isEnabled = true
                        mainActivity?.backPressEnabled = true

                        // Passes isQuestReadyToComplete on to the shared quest state.
                        questState.update(
                            Pair(
                                it.questStatus.isQuestReadyToComplete,
                                8
                            )
                        )

                        val button = requireView().findViewById<ScaleButton>(R.id.button_earn)

                        button.text = getString(R.string.start_earning)
                        button.isEnabled = true
                        button.clearAnimation()
                        // Replaces the claim listener set by showClaimState with the start dialog
                        // again, so the next tap starts a new session.
                        button.setOnClick {
                            earningService.playTap()
                            dialogHelper.showYesNoDialogByIds(
                                button.context,
                                R.string.start_earning,
                                R.string.start_earning_desk,
                                positive = {
                                    button.text = getString(R.string.connecting)
                                    button.isEnabled = false
                                    viewModel.checkEarningDetails()
                                    mainActivity?.showLoading()

                                }
                            )
                        }

                        mainActivity?.dismissLoading()

                    }

                    is EarningRepository.EarningDetailsLoaded -> {

                        // A new session: lastClaimTime and endTime come from earningDetails.t. The
                        // countdown runs a full 86,400,000 ms from now, not from a server time.
                        earningService.playStartDig()

                        mainActivity?.dismissLoading()

                        val claimTimer = requireView().findViewById<TextView>(R.id.text_timer)
                        claimTimer?.visibility = View.VISIBLE

                        val balance = requireView().findViewById<TextView>(R.id.text_pending_balance)
                        balance.visibility = View.VISIBLE



                        val rotateAnimation = AnimationUtils.loadAnimation(
                            requireView().findViewById<ImageView>(
                                R.id.dig_truck
                            ).context, R.anim.dig
                        )
                        requireView().findViewById<ImageView>(R.id.dig_truck)
                            .startAnimation(rotateAnimation)


                        lastClaimTime = it.earningDetails.t
                        endTime = lastClaimTime + 24 * 60 * 60 * 1000
                        // Example: an amount of 100 gives 100 / 24 / 60 ≈ 0.0694 before roundTo2.
                        ratePerMinute =
                            (it.earningDetails.a.toDouble() / 24 / 60).roundTo2()

                        requireView().findViewById<TextView>(R.id.text_pending_balance).text =
                            getString(R.string.pending_zero)
                        val countDown = createCountDown(24 * 60 * 60 * 1000)
                        countDown.start()

                        val button = requireView().findViewById<ScaleButton>(R.id.button_earn)

                        button?.let {

                            it.text = getString(R.string.earning)
                            it.isEnabled = false
                        }

                        // Starts the balance loop, with the first refresh running straight away.
                        mainHandler.post(refreshTask)

                        // The notification payload carries an id from 1 to 50, since (1 + random *
                        // 50) lies in [1, 51) before truncation. A random UUID string is passed as
                        // the last argument.
                        NotificationHandler.scheduleNotification(
                            minutesFromNow(1440) - lastClaimTime,
                            buildWorkData((1 + (Math.random() * 50)).toInt()),
                            generateId()
                        )

                    }

                    is EarningRepository.QuestNotFound -> {

                        // No claim is available yet. A non-cancelable info dialog appears, and
                        // closing it leaves the screen.
                        mainActivity?.dismissLoading()
                        mainActivity?.backPressEnabled = true

                        dialogHelper.showInfoDialogByIds(
                            context,
                            R.string.not_ready_yet,
                            R.string.not_ready_yet_desc,
                            cancelable = false
                        ) {
                            fragmentManager?.popBackStack()
                        }
                    }

                    is ErrorState -> {

                        // Either message, both or neither may be shown, depending on what the
                        // error state holds.
                        it.error?.localizedMessage?.let { it1 -> showToast(it1) }
                        it.messageResId?.let { it1 -> showToast(it1) }
                        // A failed start or claim gives back the buttons and system back, so the
                        // user can try again or leave.
                        mainActivity?.dismissLoading()
                        mainActivity?.backPressEnabled = true
                        view?.findViewById<ScaleButton>(R.id.back_button)?.isEnabled = true
                        view?.findViewById<ScaleButton>(R.id.button_earn)?.apply {
                            isEnabled = true
                            // Only the connecting label is reset; a claim label stays as it is.
                            if (text.toString() == getString(R.string.connecting)) text = getString(R.string.start_earning)
                        }

                    }


                }
            }
        })
    }

    /**
     * Shows the claim UI. The balance shows the full-day rate truncated, so 99.7 shows as 99. The
     * earn button pulses and now claims instead of starting a session.
     */
    private fun showClaimState() {

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_circle)
        val claimTimer = requireView().findViewById<TextView>(R.id.text_timer)
        val balance = requireView().findViewById<TextView>(R.id.text_pending_balance)


        progressBar?.visibility = View.INVISIBLE
        claimTimer?.let {

            it.visibility = View.VISIBLE
            it.text = getString(R.string.claim_earning)
        }

        balance.visibility = View.VISIBLE
        balance.text = rate.toInt().toString()

        val button = requireView().findViewById<ScaleButton>(R.id.button_earn)

        button?.let {
            it.visibility = View.VISIBLE
        }
        button.text = getString(R.string.claim)
        button.startAnimation(
            AnimationUtils.loadAnimation(
                button.context,
                R.anim.pulse
            )
        )

        // Claiming disables both the back button and system back. The QuestStatusLoaded,
        // QuestNotFound and error branches turn them back on.
        button.setOnClick {
            button.isEnabled = false
            mainActivity?.backPressEnabled = false
            requireView().findViewById<ScaleButton>(R.id.back_button).isEnabled = false
            // The outcome comes back through the state observer in observeEarningState.
            viewModel.checkQuestCompletion()
            mainActivity?.showLoading()
        }


    }

    /**
     * Sets up a tap-to-flip coin made of a front image and a back image. Each tap inflates new
     * animators and targets them according to coinFront.
     */
    private fun setupCoinFlip() {
        // View animations
        val scale = resources.displayMetrics.density
        // A camera distance scaled by density flattens the perspective of 3D rotations, so the
        // image does not stretch toward the viewer as it turns.
        requireView().findViewById<View>(R.id.image_coin_front).cameraDistance = 2500 * scale

        requireView().findViewById<View>(R.id.image_coin_front).setOnClickListener {

            val flipIn =
                AnimatorInflater.loadAnimator(
                    requireView().findViewById<View>(R.id.image_coin_front).context,
                    R.animator.flip_in
                ) as AnimatorSet
            val flipOut =
                AnimatorInflater.loadAnimator(
                    requireView().findViewById<View>(R.id.image_coin_front).context,
                    R.animator.flip_out
                ) as AnimatorSet
            val zoomIn =
                AnimatorInflater.loadAnimator(
                    requireView().findViewById<View>(R.id.image_coin_front).context,
                    R.animator.zoom_in
                ) as AnimatorSet
            val zoomOut =
                AnimatorInflater.loadAnimator(
                    requireView().findViewById<View>(R.id.image_coin_front).context,
                    R.animator.zoom_out
                ) as AnimatorSet

            // When coinFront is true, the front image gets flipIn and zoomOut and the back gets
            // flipOut and zoomIn; otherwise the targets are swapped.
            if (coinFront) {
                flipIn.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_front))
                flipOut.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_back))

                zoomIn.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_back))
                zoomOut.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_front))
            } else {
                flipIn.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_back))
                flipOut.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_front))

                zoomIn.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_front))
                zoomOut.setTarget(requireView().findViewById<ImageView>(R.id.image_coin_back))
            }
            // flipIn and flipOut are added to the zoomIn set to start together 100 ms in, and
            // zoomOut 500 ms in. Starting zoomIn plays them all.
            zoomIn.play(flipIn).with(flipOut).after(100)
            zoomIn.play(zoomOut).after(500)
            zoomIn.start()

            coinFront = !coinFront
        }

        requireView().findViewById<View>(R.id.image_coin_back).cameraDistance = 2500 * scale
    }

    /**
     * Splits millis into hours, minutes and seconds after removing whole days, which are not
     * shown. Example: 3,723,000 ms gives 01 H : 02 M : 03 S, while 90,000,000 ms (25 h) shows 01 H
     * : 00 M : 00 S.
     */
    private fun formatDuration(millis: Long): String {
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        var duration = millis - TimeUnit.DAYS.toMillis(days)
        val hours = TimeUnit.MILLISECONDS.toHours(duration)
        duration -= TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
        duration -= TimeUnit.MINUTES.toMillis(minutes)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)

        return String.format(Locale.getDefault(), "%02d H : %02d M : %02d S", hours, minutes, seconds)
    }

    /**
     * Ticks every 1000 ms until millis runs out. A zero or negative length calls onFinish as soon
     * as it is started.
     */
    private fun createCountDown(millis: Long): CountDownTimer {
        // Only one countdown runs: a new one replaces the one still running.
        countDown?.cancel()
        return object : CountDownTimer(
            millis,
            1000
        ) {

            override fun onTick(millisRemaining: Long) {
                val text = formatDuration(millisRemaining)

                // While paused the timer cancels itself and leaves the text unchanged; onResume
                // builds a new one.
                if (paused) this.cancel()
                else {
                    view?.findViewById<TextView>(R.id.text_timer)
                        ?.let { it.text = text }

                }

            }

            override fun onFinish() {

                // Clearing endTime tells onResume there is no countdown to restart.
                endTime = 0
                requireView().findViewById<ScaleButton>(R.id.button_earn).apply {
                    isEnabled = true

                    // Balance refreshing stops once the day is over; the claim state shows the
                    // full rate instead.
                    mainHandler.removeCallbacks(refreshTask)

                    showClaimState()

                }
            }
        }.also { countDown = it }
    }

    /**
     * Builds the notification payload under the title, text and id keys.
     */
    private fun buildWorkData(id: Int): Data {

        val builder = Data.Builder()
        builder.putString("title", "Digging Completed")
        builder.putString("text", "Claim your Crystals now and start a new session.")
        builder.putInt("id", id)

        return builder.build()

    }

    private fun generateId() = UUID.randomUUID().toString()
    /**
     * Device clock plus the given minutes, in epoch milliseconds; 1440 minutes is one day.
     */
    private fun minutesFromNow(minutes: Int): Long {
        val date = Calendar.getInstance()
        date.add(Calendar.MINUTE, minutes)

        return date.timeInMillis
    }

}
