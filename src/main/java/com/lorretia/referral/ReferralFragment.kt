/*
 * Shows the referral screen: the player's invite code with copy and share actions, the number of
 * invited players, progress counters for each milestone and pending milestone rewards that can be
 * claimed. Data comes from Koin-provided observables that are bound to the view lifecycle. Fetches
 * and claims go through ReferralViewModel, whose state stream dismisses the loading indicator and
 * then shows a dialog or toasts. The claimedRewards array is shared state: the level observers
 * write each pending amount into it, and the claim buttons read it back when they send a claim.
 */
package com.lorretia.referral

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.lifecycle.Observer
import androidx.transition.Slide
import com.lorretia.R
import com.lorretia.base.BaseFragment
import com.lorretia.core.helper.ViewMessenger
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.e.h.referral.ReferralCodeObserver
import com.lorretia.e.h.referral.ReferralCountObserver
import com.lorretia.e.h.referral.observers.ReferralObservers
import com.lorretia.state.ErrorState
import com.lorretia.view.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import app.ext.loadImage
import app.ext.setOnClick as onClick
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.setBackgroundRes as setDrawable
import kotlinx.android.synthetic.main.fragment_referral.*
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ReferralFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_referral
    /**
     * The cast happens on first use, so this fragment must be hosted by MainActivity or the access
     * throws ClassCastException.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }
    private val helper: DialogHelper by inject()
    /**
     * Holds the latest invited count, which becomes the second format argument of every
     * reached-counter text.
     */
    private var playersInvited = 0
    /**
     * Resolved from Koin on first access rather than when the fragment is constructed, like the
     * other lazily fetched helpers below.
     */
    private val invitedModel: ReferralCountObserver by lazy { get<ReferralCountObserver>() }
    private val codeModel: ReferralCodeObserver by lazy { get<ReferralCodeObserver>() }
    private val levelModel: ReferralObservers by lazy { get<ReferralObservers>() }
    private val viewModel: ReferralViewModel by viewModel()
    private val coreHelper: ViewMessenger by lazy { get<ViewMessenger>() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Copied into a local because enterTransition is a mutable property, so the null check and
        // cast need one stable value.
        val enterTransition = enterTransition
        if (enterTransition != null) {
            (enterTransition as Slide).onTransitionStart {
                (enterTransition as Slide).onTransitionEnd {
                    // The background loads only after the slide-in finishes, and the safe call
                    // skips it if the view has already been destroyed.
                    image_items_background?.run {
                        loadImage(R.drawable.background_badges_section, { _, _ -> })
                    }
                }
            }
        }
    }

    // Rewards waiting to be claimed: level 3, level 10 and 100 chests
    private val claimedRewards = arrayOf(0, 0, 0)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null or empty code means none is available yet, so loading is shown and the reward
        // config is fetched; the resulting ConfigLoaded state dismisses the loading again.
        codeModel.observe(
            viewLifecycleOwner,
            Observer { code ->
                if (code.isNullOrEmpty()) {
                    mainActivity.showLoading()
                    viewModel.fetchRewardConfig()
                } else {
                    // The click handler reads the view's text when tapped, so it copies whichever
                    // code was displayed last.
                    text_my_referral_code.apply {
                        text = code
                        onClick {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // "note_copy" is only the clip's label; the clipboard content is the
                            // code text.
                            val clip = ClipData.newPlainText("note_copy", this.text)
                            clipboard.setPrimaryClip(clip)
                            coreHelper.showResource(it, R.string.code_copied)
                        }
                    }
                }
            }
        )

        invitedModel.observe(
            viewLifecycleOwner,
            Observer {
                // The count is stored before the counters are re-observed, so their format calls
                // pick up the new value.
                playersInvited = it
                text_players_invited.text = it.toString()
                observeReachedCounters()
            }
        )

        back_button.apply {
            setDrawable(R.drawable.button_close)
            // Pops the top back-stack entry, and does nothing once the fragment is detached and
            // fragmentManager is null.
            onClick { fragmentManager?.popBackStack() }
        }

        button_share_referral.apply {
            onClick {
                // Built when share is tapped, from whatever the code view shows at that moment.
                val msg =
                    "Start your Crypto Planet adventure today!\n\nEnter my invitation code: " +
                            text_my_referral_code.text +
                            " to get 200 Crystals and 200 XP Bonus.\n\nDownload: https://play.google.com/store/apps/details?id=com.lorretia"

                // Null when there is no signed-in user or no display name, and String.format then
                // writes the literal "null" into the subject.
                val userName = FirebaseAuth.getInstance().currentUser?.displayName

                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_SUBJECT, String.format(
                            "%s invited you to play Crypto Planet!",
                            userName
                        )
                    )
                    putExtra(Intent.EXTRA_TEXT, msg)
                }

                val chooserIntent = Intent.createChooser(shareIntent, "Invite a Friend")

                view.context.startActivity(
                    Intent.createChooser(
                        chooserIntent,
                        view.context.getString(R.string.share)
                    )
                )
            }
        }

        bindClaimButtons()
        observeClaimLevels()
        // This single state observer receives the results of both the config fetch above and the
        // claims started by the buttons.
        observeRewardState()
    }

    /**
     * Each of the three pending-reward streams stores its amount in a fixed claimedRewards slot (0
     * level three, 1 level ten, 2 hundred chests). When the amount is positive it shows that
     * slot's button pulsing and labelled with the amount. For example, a level-ten emission of 5
     * sets claimedRewards[1] to 5 and formats 5 into referral_claim on button_claim_level10.
     */
    private fun observeClaimLevels() {
        levelModel.referralLevelThreeToClaimObserver.observe(
            viewLifecycleOwner,
            Observer { reward ->
                claimedRewards[0] = reward
                // Zero or a negative amount hides the button; INVISIBLE keeps its space in the
                // layout, unlike GONE.
                if (reward > 0) {
                    button_claim_level3.let {
                        it.visibility = View.VISIBLE
                        it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.pulse))
                        it.text = String.format(getString(R.string.referral_claim), reward)
                    }
                } else {
                    button_claim_level3.apply {
                        visibility = View.INVISIBLE
                    }
                }
            }
        )

        levelModel.referralLevelTenToClaimObserver.observe(
            viewLifecycleOwner,
            Observer { reward ->
                claimedRewards[1] = reward
                if (reward > 0) {
                    button_claim_level10.let {
                        it.visibility = View.VISIBLE
                        it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.pulse))
                        it.text = String.format(getString(R.string.referral_claim), reward)
                    }
                } else {
                    button_claim_level10.apply {
                        visibility = View.INVISIBLE
                    }
                }
            }
        )

        levelModel.referralChestsHundredToClaimObserver.observe(
            viewLifecycleOwner,
            Observer { reward ->
                claimedRewards[2] = reward
                if (reward > 0) {
                    button_claim_chests100.let {
                        it.visibility = View.VISIBLE
                        it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.pulse))
                        it.text = String.format(getString(R.string.referral_claim), reward)
                    }
                } else {
                    button_claim_chests100.apply {
                        visibility = View.INVISIBLE
                    }
                }
            }
        )
    }

    /**
     * Observes how many invited players reached each milestone and formats each count alongside
     * playersInvited. For example, reached 2 with playersInvited 7 passes 2 and then 7 to
     * referral_counters. It is called on every invited-count emission and after each claim, so the
     * texts use the current invited count.
     */
    private fun observeReachedCounters() {
        levelModel.referralLevelThreeObserver.observe(
            viewLifecycleOwner,
            Observer { reached ->
                text_reached_level_3.let {
                    it.text = String.format(getString(R.string.referral_counters), reached, playersInvited)
                }
            }
        )

        levelModel.referralLevelTenObserver.observe(
            viewLifecycleOwner,
            Observer { reached ->
                text_reached_level_10.let {
                    it.text = String.format(getString(R.string.referral_counters), reached, playersInvited)
                }
            }
        )

        levelModel.referralChestsHundredObserver.observe(
            viewLifecycleOwner,
            Observer { reached ->
                text_opened_chests_100.let {
                    it.text = String.format(getString(R.string.referral_counters), reached, playersInvited)
                }
            }
        )
    }

    /**
     * Each button clears its pulse, hides itself and shows loading before claiming, so it takes no
     * further taps while the request is pending. The amount sent is the last value the matching
     * level observer stored in claimedRewards, and the key strings are passed to claimReward as
     * they stand.
     */
    private fun bindClaimButtons() {
        val buttonClaimLevel3 = button_claim_level3
        buttonClaimLevel3.onClick {
            buttonClaimLevel3.clearAnimation()
            buttonClaimLevel3.visibility = View.INVISIBLE
            mainActivity.showLoading()
            viewModel.claimReward("l3", claimedRewards[0])
        }
        val buttonClaimLevel10 = button_claim_level10
        buttonClaimLevel10.onClick {
            buttonClaimLevel10.clearAnimation()
            buttonClaimLevel10.visibility = View.INVISIBLE
            mainActivity.showLoading()
            viewModel.claimReward("lx", claimedRewards[1])
        }
        val buttonClaimLevel1xx = button_claim_chests100
        buttonClaimLevel1xx.onClick {
            buttonClaimLevel1xx.clearAnimation()
            buttonClaimLevel1xx.visibility = View.INVISIBLE
            mainActivity.showLoading()
            viewModel.claimReward("c", claimedRewards[2])
        }
    }

    /**
     * Every non-null state first dismisses the loading indicator. A claimed reward opens the
     * referral dialog with the reward's g and xp values and re-observes the counters. An error
     * shows toasts for its message and its resource.
     */
    private fun observeRewardState() {
        viewModel.state.observe(
            viewLifecycleOwner,
            Observer {
                // Null emissions return early, so the loading indicator stays visible.
                if (it == null) return@Observer
                mainActivity.dismissLoading()
                when (it) {
                    is ReferralViewModel.RewardClaimed -> {
                        it.referralReward.let { config ->
                            helper.showReferralDialog(
                                context,
                                R.string.video_ad_success,
                                String.format(
                                    getString(R.string.referral_info),
                                    config.g,
                                    config.xp
                                ),
                                false
                            ) {}
                        }
                        // Counters are re-observed after a claim so their texts are formatted
                        // again with the current invited count.
                        observeReachedCounters()
                    }
                    is ReferralViewModel.ConfigLoaded -> {
                        mainActivity.dismissLoading()
                    }
                    is ErrorState -> {
                        // Both toasts appear when the error carries an exception message and a
                        // string resource id.
                        it.error?.localizedMessage?.let {
                            this.showToast(it)
                        }
                        it.messageResId?.run {
                            // The qualified this is needed because inside run, this is the Int
                            // resource id rather than the fragment.
                            this@ReferralFragment.showToast(this)
                        }
                    }
                }
            }
        )
    }
}
