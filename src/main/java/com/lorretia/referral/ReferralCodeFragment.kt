/*
 * Collects a referral code from the user and reports the outcome of checking it. On a submit
 * click, a non-empty code is lowercased and passed to the view model, and the loading overlay is
 * shown. The state observer hides that overlay for every non-null state it receives, then either
 * shows a temporary error or leaves the screen with a reward dialog. The host's back press stays
 * disabled from view creation until a Found or Rewarded state arrives, or the negative button is
 * pressed.
 */
package com.lorretia.referral

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Slide
import app.ext.setBackgroundRes as applyBackground
import app.ext.loadImage
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.runDelayed
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.state.ErrorState
import com.lorretia.base.BaseFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ReferralCodeFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_referral_code
    private val helper : DialogHelper by inject()
    /**
     * Resolved lazily on first use in onViewCreated; the cast requires the host activity to be
     * MainActivity.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }
    private val viewModel: ReferralCodeViewModel by viewModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without an enter transition this returns early, so the badge background is never loaded
        // here.
        val transition = enterTransition as Slide? ?: return
        transition.onTransitionStart {
            // The end listener is registered only once the slide starts, so the image loads after
            // the animation finishes; the load callback is ignored.
            transition.onTransitionEnd {
                view?.findViewById<ImageView>(ResourceIds.image_background_patch_badges)?.loadImage(R.drawable.background_badges_section, { _, _ -> })
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // NotFound and ErrorState leave this disabled, keeping the user on this screen until a
        // success state arrives or the negative button is pressed.
        mainActivity.backPressEnabled = false
        setupButtons()
        observeResult()
    }

    private fun observeResult() {
        viewModel.state.observe(viewLifecycleOwner) {
            when (it) {
                // A null state carries no result and is ignored, so the loading overlay stays up.
                null -> return@observe
                is ReferralCodeViewModel.NotFound -> {
                    mainActivity.dismissLoading()
                    requireView().findViewById<TextView>(ResourceIds.text_referral_error).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.text_referral_error).text = getString(R.string.referral_code_invalid)
                    // Hides the message after 2000 ms; view? skips this if the view was destroyed
                    // first.
                    runDelayed(2000) { view?.findViewById<TextView>(ResourceIds.text_referral_error)?.visibility = View.INVISIBLE }
                }
                is ReferralCodeViewModel.Found -> {
                    // Both placeholders in the info string are filled with 200.
                    val info = String.format(getString(R.string.referral_info), 200, 200)
                    mainActivity.dismissLoading()
                    // Unlike Rewarded, Found also rewards the referrer by uid before leaving the
                    // screen.
                    viewModel.rewardReferrer(it.referralUid)
                    fragmentManager?.popBackStack()
                    helper.showReferralDialog(context, R.string.video_ad_success, info, false) {}

                    mainActivity.backPressEnabled = true
                }
                is ReferralCodeViewModel.Rewarded -> {
                    val info = String.format(getString(R.string.referral_info), 200, 200)
                    mainActivity.dismissLoading()
                    fragmentManager?.popBackStack()
                    helper.showReferralDialog(context, R.string.video_ad_success, info, false) {}

                    mainActivity.backPressEnabled = true
                }
                is ErrorState -> {
                    mainActivity.dismissLoading()
                    // A throwable message and a message resource can both be present, giving two
                    // toasts.
                    it.error?.localizedMessage?.let { showToast(it) }
                    it.messageResId?.let { showToast(it) }
                }
            }
        }
    }

    private fun setupButtons() {
        requireView().findViewById<ScaleButton>(ResourceIds.button_positive).apply {
            applyBackground(R.drawable.button_background)
            setOnClick {
                // Only an empty field is rejected; a code of spaces is still submitted.
                if (requireView().findViewById<EditText>(ResourceIds.text_referral_code).text.toString().isEmpty()) {
                    requireView().findViewById<TextView>(ResourceIds.text_referral_error).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.text_referral_error).text = getString(R.string.enter_referral_code)
                    runDelayed(2000) { view?.findViewById<TextView>(ResourceIds.text_referral_error)?.visibility = View.INVISIBLE }
                } else {
                    mainActivity.showLoading()
                    // The code is lowercased before submission, so case typed by the user does not
                    // matter.
                    viewModel.submitCode(requireView().findViewById<EditText>(ResourceIds.text_referral_code).text.toString().lowercase())
                }
            }
        }

        requireView().findViewById<EditText>(ResourceIds.text_referral_code).apply {
            applyBackground(R.drawable.background_brown)
        }

        requireView().findViewById<ScaleButton>(ResourceIds.button_negative).apply {
            applyBackground(R.drawable.button_background)
            setOnClick {
                // Declining still asks the view model to check for a pending referral before
                // leaving.
                viewModel.checkPendingReferral()
                mainActivity.backPressEnabled = true
                fragmentManager?.popBackStack()
            }
        }
    }
}
