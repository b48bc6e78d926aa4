/*
 * Shows a sale screen with a live countdown to the sale's end and an image, plus buttons to close
 * the screen or open the shop. The observed end time is stored in endTime, then the view model
 * fetches the server time. The countdown runs for the difference, or the sale is shown as finished
 * if that end has already passed. Pausing stops the timer at its next tick, and resuming fetches
 * the server time again and restarts it.
 */
package com.lorretia.sale

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.lifecycle.Observer
import app.ext.loadFromFirebase
import app.ext.setBackgroundRes as setIcon
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.audio.tap.TapAudio
import com.lorretia.base.BaseFragment
import com.lorretia.livedata.global.GlobalSdInfoLiveData
import com.lorretia.livedata.global.GlobalSdTimeLiveData
import com.lorretia.shop.ShopFragment
import kotlinx.android.synthetic.main.view_sale.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale
import java.util.concurrent.TimeUnit

class SaleFragment : BaseFragment() {

    override val layoutId: Int = R.layout.view_sale
    private val viewModel by viewModel<SaleViewModel>()
    /**
     * Gets the Koin scope with id "mainScope", creating it if absent, so the TapAudio instance
     * comes from that shared scope.
     */
    private val koinScope = getKoin().getOrCreateScope("mainScope", named("scope:main"))
    private val tapAudio = koinScope.get<TapAudio>()
    /**
     * These services come from Koin's root scope and are resolved only when the delegated
     * properties below are first read, in onViewCreated.
     */
    private val timeLeftService = lazy {
        getKoin().rootScope.get<GlobalSdTimeLiveData>()
    }
    private val imageService = lazy {
        getKoin().rootScope.get<GlobalSdInfoLiveData>()
    }
    private val timeLeftLiveData by timeLeftService
    private val imageLiveData by imageService
    /**
     * Set in onPause and read by the running countdown, which cancels itself on its next tick
     * while this is true.
     */
    private var paused = false
    /**
     * The sale end time from the last non-empty emission; 0 means no end time has arrived yet,
     * which keeps onResume from starting a timer.
     */
    private var endTime: Long = 0
    private var countDown: CountDownTimer? = null

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // The countdown that the pause cancelled starts again from the server time.
        if (paused && endTime != 0L) viewModel.requestEndTime { startTimer(it) }
        paused = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null or 0 emissions are ignored, so a missing end time leaves the screen unchanged.
        timeLeftLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null || it == 0L) {
                return@Observer
            } else {
                endTime = it
                viewModel.requestEndTime {
                    // The lambda's `it` here is the fetched server time. When the server time is
                    // past endTime the sale is shown as done and the shop button is hidden, with
                    // no timer started.
                    if (it > endTime) {
                        text_time_left.text = getString(R.string.sale_done)
                        button_open_shop.visibility = View.GONE
                        return@requestEndTime
                    }
                    startTimer(it)
                }
            }
        })

        imageLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null || it.isEmpty()) {
                return@Observer
            } else {
                image_special.loadFromFirebase(it)
            }
        })

        button_close_withdraw.apply {
            setIcon(R.drawable.button_close)
            setOnClick {
                tapAudio.playTap()
                fragmentManager?.popBackStack()
            }
        }

        button_open_shop.setOnClick {
            tapAudio.playTap()
            openShop()
        }
    }

    private fun openShop(shopType: Int? = null) {
        val fragment = ShopFragment()
        // With no type, the shop fragment gets no arguments bundle at all.
        if (shopType != null) {
            fragment.arguments = Bundle().apply {
                putInt("shop_item_type", shopType)
            }
        }

        replaceFragment(fragment, "shop")
    }

    private fun startTimer(time: Long) {

        // The countdown length is endTime minus the server time, both in the same millisecond
        // scale.
        val timer = createCountdown(endTime - time)
        // Only one countdown runs: a new one replaces the one still running.
        countDown?.cancel()
        countDown = timer
        timer.start()
    }

    // millis - remaining time in milliseconds
    private fun formatTime(millis: Long): String {
        // Each unit is taken out of what remains after the larger ones. For example, 90061000 ms
        // gives 1 day, then 1 hour, 1 minute and 1 second, formatted as "01 D : 01 H : 01 M : 01
        // S".
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        val remainingDaysInMillis = millis - TimeUnit.DAYS.toMillis(days)
        val hours = TimeUnit.MILLISECONDS.toHours(remainingDaysInMillis)
        val remainingHoursInMillis = remainingDaysInMillis - TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingHoursInMillis)
        val remainingMinutesInMillis =
            remainingHoursInMillis - TimeUnit.MINUTES.toMillis(minutes)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMinutesInMillis)

        return String.format(
            Locale.getDefault(),
            "%02d D : %02d H : %02d M : %02d S",
            days,
            hours,
            minutes,
            seconds
        )
    }

    private fun createCountdown(millisInFuture: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, 1000L) {
            override fun onFinish() {
                text_time_left.text = getString(R.string.sale_done)
                button_open_shop.visibility = View.GONE
            }

            override fun onTick(millisUntilFinished: Long) {

                val ftime = formatTime(millisUntilFinished)
                // A paused fragment does not update the label; the timer stops here and onResume
                // starts a fresh one.
                if(paused){
                    cancel()
                }else{
                    text_time_left.text = ftime
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
