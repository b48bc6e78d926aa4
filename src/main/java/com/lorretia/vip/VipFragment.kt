/*
 * Shows the VIP membership screen, with two paths chosen by MainActivity.isVipActive. For an
 * active member it turns the time from PlayerVeLongLiveData into an expiry, checks it against the
 * server time and runs a one-second countdown to it. Otherwise the purchase button starts a
 * billing flow through VipViewModel. While that flow runs, the close button and back press are
 * blocked. The states observed from VipViewModel unblock them and refresh the button text. The
 * countdown and the lifecycle callbacks share the paused flag and expiresAt, so pausing stops the
 * timer and resuming restarts it.
 */
package com.lorretia.vip

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.ext.addScaleEffect as applyScaleEffect
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setOnClick as setOnScaledClickListener
import com.lorretia.R
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.lorretia.livedata.auth.PlayerVeLongLiveData
import com.lorretia.audio.TapSoundPlayer
import com.lorretia.state.ErrorState
import com.lorretia.state.auth.AuthAwareFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.Locale
import java.util.concurrent.TimeUnit

class VipFragment: AuthAwareFragment() {

    override val layoutId: Int = R.layout.fragment_getvip
    private val viewModel: VipViewModel by lazy { getViewModel() }
    /**
     * These two are resolved when the fragment is constructed, not lazily like the fields below,
     * so the "mainScope" scope must already exist by then.
     */
    private val koinObject = getKoin().getScope("mainScope")
    private val userSession: TapSoundPlayer = koinObject.get()
    private val coreHelper: ShopDialogs by lazy { getKoin().get() }
    /**
     * The fragment must be hosted by MainActivity; any other host makes this cast throw on first
     * use.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }
    private val purchaseRepo: PlayerVeLongLiveData by lazy { getKoin().get() }
    private val dialogHelper: DialogHelper by lazy { getKoin().get() }
    /**
     * Zero means no expiry has been computed yet; onResume only restarts the countdown once the
     * observer has set a value here.
     */
    private var expiresAt: Long = 0L
    private var timeLeftText: String = ""
    /**
     * Set on pause and cleared on resume; a running timer reads it on each tick to stop itself.
     */
    private var paused = false
    private var countDown: CountDownTimer? = null

    override fun onPause() {
        super.onPause()
        // The timer is not cancelled here; it cancels itself at its next tick when it sees this
        // flag.
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // The countdown that the pause cancelled starts again from the server time.
        if (paused && expiresAt != 0L) viewModel.fetchServerTime { startCountdown(it) }
        paused = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The state observer is registered before initBilling starts the product query whose
        // results it displays.
        observePurchaseState()

        view.findViewById<ImageView>(R.id.image_background_quests)
            .loadImage(R.drawable.background_badges_section)

        viewModel.initBilling(context)

        // The progress circle stays hidden until a purchase is launched.
        view.findViewById<ProgressBar>(R.id.progress_circle2).visibility = View.GONE

        view.findViewById<ImageView>(R.id.button_close_vip).apply {
            loadImage(R.drawable.button_close)
            applyScaleEffect()
            setOnScaledClickListener {
                fragmentManager?.popBackStack()
                userSession.playTap()
            }
        }
        // Active members get a disabled button, and the observer below replaces the purchase path
        // with the countdown.
        if (mainActivity.isVipActive) {
            view.findViewById<TextView>(R.id.textView6).text = getString(R.string.vip_active)
            view.findViewById<ScaleButton>(R.id.button_purchase).apply {
                isEnabled = false
                text = getString(R.string.vip_active)
            }

            // Every non-null emission recomputes the expiry and fetches the server time again;
            // null values are ignored.
            purchaseRepo.observe(viewLifecycleOwner) { time ->
                time?.let {
                    // expiry is one year and three seconds after the observed time
                    val expiry = it + 365L * 24 * 60 * 60 * 1000 + 3000
                    expiresAt = expiry
                    viewModel.fetchServerTime { serverTime ->
                        if (serverTime > expiry) {
                            // Once the server time is past the expiry, the server function is
                            // called and the expired dialog is shown instead of starting a
                            // countdown.
                            viewModel.callServerFunction()
                            dialogHelper.showInfoDialogByIds(
                                context,
                                R.string.vip_expired,
                                R.string.vip_expired_desc
                            )
                        } else startCountdown(serverTime)
                    }
                }
            }
        } else {
            // While the purchase flow runs, the progress circle shows and close and back press are
            // blocked. Each of PurchaseSucceeded, PurchaseFailed and ErrorState undoes all three.
            view.findViewById<ScaleButton>(R.id.button_purchase).setOnScaledClickListener {
                viewModel.launchPurchase(mainActivity)
                view.findViewById<ProgressBar>(R.id.progress_circle2).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.button_close_vip).visibility = View.INVISIBLE
                mainActivity.backPressEnabled = false
            }
        }
    }

    private fun observePurchaseState() {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is VipViewModel.ProductLoaded -> {
                    // isVipActive is checked again here, so an active member still sees the active
                    // label when the product details arrive.
                    if (mainActivity.isVipActive) {
                        view?.findViewById<ScaleButton>(R.id.button_purchase)?.text = getString(R.string.vip_active)
                    } else {
                        // The product's price string is inserted into the get_vip_for text.
                        view?.findViewById<ScaleButton>(R.id.button_purchase)?.text = String.format(getString(R.string.get_vip_for),state.product.price)
                    }
                }
                is VipViewModel.PurchaseSucceeded -> {
                    coreHelper.showSuccessDialog(context)
                    view?.findViewById<ProgressBar>(R.id.progress_circle2)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.button_close_vip)?.visibility = View.VISIBLE
                    mainActivity.backPressEnabled = true
                    // The dialog stays up while runDelayed waits 3000 before the screen leaves the
                    // back stack.
                    runDelayed(3000){
                        fragmentManager?.popBackStack()
                    }
                }
                is VipViewModel.PurchaseFailed -> {
                    view?.findViewById<ProgressBar>(R.id.progress_circle2)?.visibility = View.INVISIBLE
                    view?.findViewById<ImageView>(R.id.button_close_vip)?.visibility = View.VISIBLE
                    mainActivity.backPressEnabled = true
                }
                is ErrorState -> {
                    view?.findViewById<ProgressBar>(R.id.progress_circle2)?.visibility = View.INVISIBLE
                    view?.findViewById<ImageView>(R.id.button_close_vip)?.visibility = View.VISIBLE
                    mainActivity.backPressEnabled = true
                }
                else -> {}
            }
        }
    }

    private fun startCountdown(serverTime: Long) {
        // From the observer serverTime is not past expiresAt, so timeLeft is zero or more; on a
        // resume past it, timeLeft is negative and the countdown finishes at once.
        val timeLeft = expiresAt - serverTime
        // Only one countdown runs: a new one replaces the one still running.
        countDown?.cancel()
        countDown = createCountdownTimer(
            leftTime = timeLeft,
        ).start()
    }

    /**
     * Splits milliseconds into whole days, hours, minutes and seconds and drops the rest. For
     * example, 90061000 gives 1 day, leaving 3661000, which gives 1 hour, then 1 minute, then 1
     * second: "01 D : 01 H : 01 M : 01 S".
     */
    private fun formatDuration(diff: Long): String {
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        val localDiff = diff - TimeUnit.DAYS.toMillis(days)
        val hours = TimeUnit.MILLISECONDS.toHours(localDiff)
        val localDiff2 = localDiff - TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(localDiff2)
        val localDiff3 = localDiff2 - TimeUnit.MINUTES.toMillis(minutes)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(localDiff3)
        return String.format(
            Locale.getDefault(),
            "%02d D : %02d H : %02d M : %02d S",
            days,
            hours,
            minutes,
            seconds
        )
    }

    private fun createCountdownTimer(leftTime: Long): CountDownTimer {
        // Ticks every 1000 ms; onTick's parameter shadows leftTime and holds the remaining
        // milliseconds.
        return object : CountDownTimer(leftTime, 1000) {

            override fun onTick(leftTime: Long) {
                val formattedTime = formatDuration(leftTime)
                // A pause stops the timer here without updating the text; onResume starts a fresh
                // one from the server time.
                if (paused) {
                    this.cancel()
                } else {
                    timeLeftText = formattedTime
                    view?.findViewById<TextView>(R.id.textView13)?.text = String.format(
                        getString(R.string.vip_active_desc),
                        timeLeftText
                    )
                }
            }

            /**
             * This runs when the time runs out, including at once for a negative leftTime, and
             * shows the same expired dialog as the observer.
             */
            override fun onFinish() {
                dialogHelper.showInfoDialogByIds(
                    context,
                    R.string.vip_expired,
                    R.string.vip_expired_desc
                )
            }

        }
    }
}
