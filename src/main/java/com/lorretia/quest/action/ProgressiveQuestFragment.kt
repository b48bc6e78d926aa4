/*
 * Shows one progressive quest passed in the fragment arguments and takes it through start,
 * progress, completion, abandon and reset. onViewCreated stores the Quest in the QuestViewModel,
 * registers two observers, preloads two ads and sets the first button state from the optional
 * PlayerQuest argument. Each button action shows MainActivity's loading overlay and calls the view
 * model. The resulting state reaches observeQuestState, which dismisses the overlay, rewires the
 * buttons and visibility, and for several states reports back to the target fragment. Progress
 * values arrive separately through QuestProgressObserver, keyed by quest id, and everything reads
 * questViewModel.quest, so that must be set first.
 */
package com.lorretia.quest.action

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.ext.findImageView
import app.ext.findTextView
import app.ext.formatChestCount
import app.ext.formatXp
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.addScaleEffect as makeClickable
import app.ext.setOnClick as onClick
import app.ext.setBackgroundRes
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.ads.UnityInterstitialCallback
import com.lorretia.core.helper.ads.UnityRewardedCallback
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.model.QuestDetails
import com.lorretia.model.QuestObjectives
import com.lorretia.prefs.questReady
import com.lorretia.audio.QuestAudioPlayer
import com.lorretia.quests.QuestStateObserver
import com.lorretia.e.h.stats.QuestProgressObserver
import com.lorretia.state.ErrorState
import com.lorretia.base.BaseFragment
import com.lorretia.treasure.TreasureFragment
import com.lorretia.view.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProgressiveQuestFragment : BaseFragment() {

    /**
     * The layout resource this BaseFragment subclass declares through the overridden layoutId.
     */
    override val layoutId = R.layout.fragment_progressive_quest

    /**
     * The audio player and state observer are taken from the named mainScope in field
     * initializers, so that scope must already be open when the fragment is constructed; the
     * helpers that use inject resolve only on first access.
     */
    private val koinScope = getKoin().getScope("mainScope")
    /**
     * Fragment-scoped view model whose quest and goldLevel properties are the state shared by
     * onViewCreated, both observers and every click handler.
     */
    private val questViewModel by viewModel<QuestViewModel>()
    private val questService = koinScope.get<QuestAudioPlayer>()
    private val dialogHelper by inject<DialogHelper>()
    private val questProgress by inject<QuestProgressObserver>()
    /**
     * The host must be a MainActivity; the cast runs on first access, not when the fragment
     * attaches.
     */
    private val mainActivity by lazy { activity as MainActivity }
    private val adHelper by inject<AdManager>()
    private val questState = koinScope.get<QuestStateObserver>()
    private val preferences by inject<AppPreferences>()

    /**
     * Sets the panel backgrounds, button backgrounds and icons by id; because it uses requireView,
     * it can run only while the view exists.
     */
    private fun applyBackgrounds() {
        val layoutBg = requireView().findViewById<ConstraintLayout>(ResourceIds.layout_main)
        layoutBg.setBackgroundRes(R.drawable.background_badges_section)

        val infoBg = requireView().findViewById<View>(ResourceIds.layout_info)
        infoBg.setBackgroundRes(R.drawable.background_blue)

        val statsBg = requireView().findViewById<ConstraintLayout>(ResourceIds.layout_stats)
        statsBg.setBackgroundRes(R.drawable.background_blue)

        val timesIconBg = requireView().findViewById<ImageView>(ResourceIds.image_times_completed)
        timesIconBg.loadImage(R.drawable.gold_coin)

        val xpIconBg = requireView().findViewById<ImageView>(ResourceIds.image_experience)
        xpIconBg.loadImage(R.drawable.button_xp)

        val rewardsBg = requireView().findViewById<ConstraintLayout>(ResourceIds.layout_difficulty)
        rewardsBg.setBackgroundRes(R.drawable.background_blue)

        val detailsBg = requireView().findViewById<ConstraintLayout>(ResourceIds.layout_details)
        detailsBg.setBackgroundRes(R.drawable.background_blue)

        val startBg = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
        startBg.setBackgroundRes(R.drawable.button_background)

        val abandonBg = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
        abandonBg.setBackgroundRes(R.drawable.button_background)

        val buttonClose = requireView().findViewById<ImageView>(ResourceIds.button_close)
        buttonClose.loadImage(R.drawable.button_close)
    }


    /**
     * The observer is bound to the view lifecycle, so each view has one. Nulls are skipped, and
     * every real state dismisses the loading overlay that each action shows before calling the
     * view model.
     */
    private fun observeQuestState() {
        questViewModel.state.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            mainActivity.dismissLoading()
            // Each branch looks its views up again with requireView, which works because the
            // observer is bound to viewLifecycleOwner and so receives values only while this view
            // is alive.
            when (it) {
                is QuestViewModel.QuestStartedState -> {
                    // Quest started: start is disabled, abandon is enabled behind a confirmation,
                    // and the active icon, progress bar, progress text and details panel become
                    // visible.
                    val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton.isEnabled = false
                    startButton.text = getString(R.string.start_quest)
                    questService.playQuestBegin()

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = true
                    // Inside this click lambda, it is still the QuestStartedState, so abandonQuest
                    // receives that state's questId, questTitle and questType rather than values
                    // read from the view model.
                    abandonButton.onClick { _ ->
                        dialogHelper.showYesNoDialogByIds(
                            context = abandonButton.context,
                            title = R.string.abandon_quest,
                            content = R.string.abandon_quest_desc,
                            positive = {
                            mainActivity.showLoading()
                            questViewModel.abandonQuest(it.questId, it.questTitle, it.questType)
                        })
                    }

                    val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                    imageReward.visibility = View.VISIBLE
                    imageReward.loadImage(R.drawable.icon_active)

                    val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                    progressBar.visibility = View.VISIBLE

                    val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                    progressText.visibility = View.VISIBLE

                    val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
                    questDetails.visibility = View.VISIBLE

                    // Resets the bar to 0 with the state's goal as its maximum; later values come
                    // from observeProgress.
                    bindProgress(0, it.goal)
                    returnResultToTarget()
                }

                is QuestViewModel.RewardsReadyState -> {

                    // Rewards ready: the host navigator is hidden and a TreasureFragment replaces
                    // this one, carrying the reward list and chest type as arguments under the tag
                    // "treasure".
                    mainActivity.navigator.hide()

                    val fragment: Fragment = TreasureFragment()
                    val args = Bundle()
                    args.putParcelableArrayList("arg:treasureReward", it.rewards)
                    args.putInt("arg:chestType", it.chestType)
                    fragment.arguments = args
                    replaceFragment(fragment, "treasure")

                    // Publishes the state's readyToComplete value paired with the constant 5 to
                    // the shared QuestStateObserver.
                    questState.update(it.readyToComplete to 5)
                }

                is QuestViewModel.QuestCompletedState -> {

                    val level = it.level

                    // Both values stay null when the state has no level, and they stay null after
                    // the VIP step as well.
                    var gold = level?.g
                    var score = level?.xp

                    // VIP players get doubled rewards
                    if (mainActivity.isVipActive) {
                        // Doubling for VIP; for example g = 50 and xp = 200 become 100 and 400.
                        gold = level?.g?.times(2)
                        score = level?.xp?.times(2)
                    }

                    // The three-item text is used only when level.ch is positive, and it formats
                    // level.g and level.xp directly. The doubled gold and score therefore appear
                    // only in the two-item text; for example ch = 0 with VIP and g = 50 shows "100
                    // Crystals".
                    val content = if (level != null && level.ch > 0) {
                        getString(R.string.received_three_items_text).format("${level.g} Crystals", level.xp.formatXp(), level.ch.formatChestCount())
                    } else {
                        getString(R.string.received_two_items_text).format("$gold Crystals", score?.formatXp())
                    }

                    // Chains two dialogs: after the completion dialog, the chest dialog offers a
                    // rewarded ad, while both its close action and its trailing action show an
                    // interstitial. Each path shows the loading overlay first, and the ad
                    // callbacks registered in onViewCreated dismiss it.
                    dialogHelper.showQuestCompletedDialog(context, R.string.quest_completed, content, null, false) {
                        dialogHelper.showQuestChestDialog(
                            context = context,
                            watchAd = {
                                mainActivity.showLoading()
                                adHelper.showRewardedAd()
                            },
                            close = {
                                mainActivity.showLoading()
                                adHelper.showInterstitialAd()
                            }) {
                            mainActivity.showLoading()
                            adHelper.showInterstitialAd()
                        }
                    }

                    // Switches the host's quest button to the new-quests drawable, starts its
                    // floating animation (the button is looked up twice on the activity) and
                    // clears the questReady preference.
                    val viewFab = mainActivity.findViewById<Button>(ResourceIds.button_quest)
                    viewFab.setBackgroundRes(R.drawable.button_quests_new)
                    mainActivity.findViewById<Button>(ResourceIds.button_quest).startAnimation(AnimationUtils.loadAnimation(viewFab.context, R.anim.floating_less))
                    preferences.questReady = false

                    questService.playQuestComplete()

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = false

                    // Re-arms start with the current quest's d.n as the name and the state's
                    // questType.
                    val questName = questViewModel.quest.d.n
                    bindStartButton(questName, it.questType)

                    val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                    progressBar.visibility = View.GONE

                    val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                    progressText.visibility = View.GONE

                    val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
                    questDetails.visibility = View.GONE

                    // With a newLevel, the reward texts are rewritten for the next tier using the
                    // same VIP doubling (g = 80 shows 160 crystals), the state icon is hidden and
                    // the target fragment is notified.
                    it.newLevel?.let { newLevel ->

                        var newGold = newLevel.g
                        var newScore = newLevel.xp

                        if (mainActivity.isVipActive) {
                            newGold = newLevel.g.times(2)
                            newScore = newLevel.xp.times(2)
                        }

                        val newGoldText = requireView().findViewById<TextView>(ResourceIds.text_reward_gold)
                        val newGoldTextStr = getString(R.string.crystals).format(newGold.toString())
                        newGoldText.text = newGoldTextStr

                        val newScoreText = requireView().findViewById<TextView>(ResourceIds.text_reward_experience)
                        newScoreText.text = newScore.formatXp()

                        val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                        imageReward.visibility = View.GONE

                        returnResultToTarget()

                    } ?: run {
                        // Without a newLevel, the completed icon is loaded and start becomes a
                        // reset that restarts the view model's current quest after confirmation.
                        // This sets a second click handler on the button bindStartButton just
                        // bound, and the target fragment is not notified on this path.
                        val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                        abandonButton.isEnabled = false

                        val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                        imageReward.loadImage(R.drawable.icon_completed)

                        val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                        startButton.setText(R.string.reset)

                        startButton.onClick {
                            dialogHelper.showYesNoDialogByIds(
                                context = startButton.context,
                                title = R.string.reset_quest,
                                content = R.string.reset_quest_desc,
                                positive = {
                                mainActivity.showLoading()
                                val questId = questViewModel.quest.id.toString()
                                val questTitle = questViewModel.quest.d.n
                                val questType = questViewModel.quest.t
                                questViewModel.restartQuest(questId, questTitle, questType)
                            })
                        }
                    }
                }

                is QuestViewModel.QuestAbandonedState -> {

                    // Quest abandoned: an info dialog is shown, start is re-armed from the state's
                    // title and type, an abandon sound plays, the indicators are hidden and the
                    // target is notified.
                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.abandon_quest,
                        description = R.string.quest_abandoned_successfully
                    )

                    bindStartButton(it.questTitle, it.questType)

                    questService.playQuestAbandon()

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = false

                    val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                    imageReward.visibility = View.GONE

                    val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                    progressBar.visibility = View.GONE

                    val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                    progressText.visibility = View.GONE

                    val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
                    questDetails.visibility = View.GONE

                    returnResultToTarget()
                }

                is QuestViewModel.QuestRestartedState -> {
                    // Quest restarted: the same reset of buttons and indicators as for an
                    // abandoned quest, followed by leaving the screen.
                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.reset_quest_success,
                        description = R.string.reset_quest_success_desc
                    )

                    bindStartButton(it.questTitle, it.questType)

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = false

                    val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                    imageReward.visibility = View.GONE

                    val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                    progressBar.visibility = View.GONE

                    val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                    progressText.visibility = View.GONE

                    val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
                    questDetails.visibility = View.GONE

                    returnResultToTarget()

                    // Popping comes after returnResultToTarget, so the target hears about the
                    // restart before this fragment leaves the back stack.
                    fragmentManager?.popBackStack()
                }

                is QuestViewModel.QuestUnauthorizedState -> {
                    // The three rejection states use view? instead of requireView, so their button
                    // updates are skipped when there is no view. Here start is disabled and
                    // labelled completed.
                    val startButton = view?.findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton?.isEnabled = false
                    startButton?.setText(R.string.completed)

                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.reward_ended,
                        description = R.string.quest_already_completed_desc
                    )
                }

                is QuestViewModel.QuestPreconditionFailedState -> {

                    // Unlike the other two rejections, start is re-enabled with its start label so
                    // the player can try again, and the dialog shows the quest_not_enough_phm
                    // text.
                    val startButton = view?.findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton?.isEnabled = true
                    startButton?.setText(R.string.start_quest)

                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.reward_ended,
                        description = R.string.quest_not_enough_phm
                    )
                }

                is QuestViewModel.QuestForbiddenState -> {
                    // Same button handling as the unauthorized state, but the dialog has the
                    // already-completed title.
                    val startButton = view?.findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton?.isEnabled = false
                    startButton?.setText(R.string.completed)

                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.quest_already_completed,
                        description = R.string.quest_already_completed_desc
                    )
                }

                is ErrorState -> {
                    // Up to two toasts can appear for one error: one with the throwable's
                    // localized message and one with the message resource, each only when that
                    // value is non-null.
                    it.error?.localizedMessage?.let { errorMessage ->
                        showToast(errorMessage)
                    }

                    it.messageResId?.let { errorMessageResId ->
                        showToast(errorMessageResId.toInt())
                    }
                }
            }
        })
    }

    /**
     * Subscribes under the key "p" and the quest id, and does nothing when the id is null. Each
     * value sets the bar's progress and the text as value over questViewModel.goldLevel. goldLevel
     * is read when a value arrives, so the assignment made later in onViewCreated is already in
     * place.
     */
    private fun observeProgress() {
        val questId = questViewModel.quest.id
        questId?.let {
            questProgress.observe("p", it, viewLifecycleOwner, Observer { progress ->
                progress?.let {
                    val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                    progressBar.progress = it

                    val text = getString(R.string.progress_text)
                    val formattedText = text.format(it, questViewModel.goldLevel)
                    val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                    progressText.text = formattedText
                }
            })
        }
    }

    /**
     * Calls the target fragment's onActivityResult directly with its request code, RESULT_OK and
     * an intent holding request_code 1001. It does nothing when no target is set.
     */
    private fun returnResultToTarget() {
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra("request_code", 1001))
    }

    /**
     * The close icon gets the scale effect; a tap pops the back stack first and then plays the tap
     * sound.
     */
    private fun setupCloseButton() {
        val close = requireView().findViewById<ImageView>(ResourceIds.button_close)
        close.makeClickable()
        close.onClick {
            fragmentManager?.popBackStack()
            questService.playTap()
        }
    }

    /**
     * Fills the info panel from the quest: an image from details.p, a category label from
     * details.c, the title from details.n and the fee from objectives.f. It then decides whether
     * to show the completed or active state icon.
     */
    private fun bindQuestInfo(details: QuestDetails, objectives: QuestObjectives) {
        val layout = requireView().findViewById<View>(ResourceIds.layout_info)

        layout.findImageView(R.id.image_view).loadFromFirebase(details.p)

        // Codes 0 to 4 have fixed labels; any other value, negative ones included, falls to "Mini
        // game".
        val category = when (details.c) {
            0 -> {
                "Daily Quests"
            }
            1 -> {
                "Weekly Quest"
            }
            2 -> {
                "Video Quest"
            }
            3 -> {
                "Progressive Quest"
            }
            4 -> {
                "Premium Hunt"
            }
            else -> {
                "Mini game"
            }
        }

        layout.findTextView(R.id.category_text_view).text = category

        layout.findTextView(R.id.title_text_view).text = details.n

        val fee = objectives.f
        // A fee of zero or less shows "Free"; for example 0 shows Free and 25 shows "25".
        layout.findTextView(R.id.fee_text_view).text = if (fee > 0) fee.toString() else "Free"

        val auth = FirebaseAuth.getInstance()
        val userId = auth.uid?.take(10)
        val attributes = objectives.r
        // The quest counts as accomplished when objectives.r has an entry for the player key
        // (the first ten characters of auth.uid). If either is null, no state icon is set here.
        if (userId != null && attributes != null) {
            val isQuestAccomplished = attributes[userId] != null

            if (isQuestAccomplished) {
                val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                imageReward.visibility = View.VISIBLE
                imageReward.loadImage(R.drawable.icon_completed)

                // An accomplished quest turns start into a reset that restarts the view model's
                // current quest once the player confirms.
                val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                startButton.text = getString(R.string.reset)
                startButton.onClick {
                    dialogHelper.showYesNoDialogByIds(
                        context = startButton.context,
                        title = R.string.reset_quest,
                        content = R.string.reset_quest_desc,
                        positive = {
                        mainActivity.showLoading()
                        val questId = questViewModel.quest.id.toString()
                        val questTitle = questViewModel.quest.d.n
                        val questType = questViewModel.quest.t
                        questViewModel.restartQuest(questId, questTitle, questType)
                    })
                }
            }

            // The active icon needs a PlayerQuest argument with s == 1 and a quest that is not
            // accomplished. Because this sits inside the null check, it is skipped when the uid or
            // objectives.r is null.
            val info = arguments?.getParcelable<PlayerQuest>("arg:playerQuest")
            if (info != null && info.s == 1 && !isQuestAccomplished) {
                val imageReward = requireView().findViewById<ImageView>(ResourceIds.state_image_view)
                imageReward.visibility = View.VISIBLE
                imageReward.loadImage(R.drawable.icon_active)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindProgress(progress: Int?, goal: Int?) {
        val currentProgress = progress ?: 0
        val progressGoal = goal ?: 0

        val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
        // max is set before progress so that ProgressBar clamps the progress against the new goal
        // instead of the previous maximum.
        progressBar.max = progressGoal
        progressBar.progress = currentProgress

        val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
        questDetails.visibility = View.VISIBLE

        // Quest types 5 to 11 replace the description with a template filled with the goal. Any
        // other type keeps the description that onViewCreated wrote into text_details.
        when (questViewModel.quest.t) {
            5 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_chests_desc).format(progressGoal)
                questDescription.text = details
            }
            6 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_incubator_desc).format(progressGoal)
                questDescription.text = details
            }
            7 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_watch_desc).format(progressGoal)
                questDescription.text = details
            }
            8 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_dig_desc).format(progressGoal)
                questDescription.text = details
            }
            9 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_protector_desc).format(progressGoal)
                questDescription.text = details
            }
            10 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_asteroid_desc).format(progressGoal)
                questDescription.text = details
            }
            11 -> {
                val questDescription = requireView().findViewById<TextView>(ResourceIds.text_details)
                val details = getString(R.string.quest_blockchain_chest).format(progressGoal)
                questDescription.text = details
            }
        }

        val progressText = getString(R.string.progress_text)
        val formattedText = progressText.format(progress, goal)
        val progressInfoText = requireView().findViewById<TextView>(ResourceIds.text_progress)
        progressInfoText.text = formattedText
    }

    /**
     * Callers pass the quest type t, and it goes straight to startQuest.
     */
    private fun bindStartButton(questName: String, questType: Int) {
        val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
        startButton.isEnabled = true
        startButton.text = getString(R.string.start_quest)

        // The click only opens a confirmation. The confirmed action shows the loading overlay and
        // calls startQuest, and the observer dismisses the overlay when the next state arrives.
        startButton.onClick {
            val title = getString(R.string.start_quest)
            val desc = getString(R.string.start_quest_desc).format(questName)
            dialogHelper.showConfirmDialog(startButton.context, title, desc, positive = {
                mainActivity.showLoading()
                questViewModel.startQuest(questType)
            })
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val quest = arguments?.getParcelable<Quest>("arg:quest")

        quest?.let {

            // This must be assigned first, because the observers, bindProgress and every click
            // handler read questViewModel.quest.
            questViewModel.quest = it

            // Both observers are tied to viewLifecycleOwner, so they are registered again each
            // time the view is recreated.
            observeQuestState()
            observeProgress()

            applyBackgrounds()
            setupCloseButton()

            // Preloads the interstitial that the chest dialog plays; all three callbacks only
            // dismiss the overlay shown before it.
            adHelper.loadInterstitialAd(activity, "ca-app-pub-0000000000000000/0000000000", object : UnityInterstitialCallback {
                override fun onAdStarted() {
                    mainActivity.dismissLoading()
                }

                override fun onAdFinished() {
                    mainActivity.dismissLoading()
                }

                override fun onError(message: String?) {
                    mainActivity.dismissLoading()
                }
            })

            // On a reward, the overlay is shown again while openChest runs with the argument 6;
            // the state that follows dismisses it. A load error shows an error dialog.
            adHelper.loadRewardedAd(activity, object : UnityRewardedCallback {
                override fun onAdStarted() {
                    mainActivity.dismissLoading()
                }

                override fun onRewarded() {
                    mainActivity.showLoading()
                    questViewModel.openChest(6)
                }

                override fun onError(message: String?) {
                    mainActivity.dismissLoading()
                    dialogHelper.showInfoDialogByIds(
                        context = context,
                        title = R.string.error,
                        description = R.string.ad_load_error
                    )
                }
            })

            val details = it.d
            bindQuestInfo(details, it.o)

            // Sets the base description; bindProgress may later replace it for types 5 to 11.
            val description = requireView().findViewById<TextView>(ResourceIds.text_details)
            description.text = details.de
            val questName = details.n

            val playerQuest = arguments?.getParcelable<PlayerQuest>("arg:playerQuest")
            // Without a PlayerQuest, currentLevel is 0 and goldLevel is null.
            val currentLevel = playerQuest?.c ?: 0
            questViewModel.goldLevel = playerQuest?.g
            // Picks the tier in it.o.l whose c matches the player's c, or else the first tier. For
            // example, player c = 2 with tiers c = 1, 2, 3 picks the second. The list needs at
            // least one entry for the fallback.
            val playerQuestReward = it.o.l.find { task -> playerQuest != null && task.c == playerQuest.c } ?: it.o.l[0]

            var experience: Int? = null
            var gold: Int? = null

            // The tier's g fills the crystals text and its xp fills the experience text, each
            // doubled for VIP players; for example g = 40 shows 80 crystals.
            if (!mainActivity.isVipActive) {
                experience = playerQuestReward.g
                val goldText = requireView().findViewById<TextView>(ResourceIds.text_reward_gold)
                val formattedGoldText = getString(R.string.crystals).format(experience.toString())
                goldText.text = formattedGoldText

                gold = playerQuestReward.xp
                val experienceText = requireView().findViewById<TextView>(ResourceIds.text_reward_experience)
                experienceText.text = gold.formatXp()

            } else if(mainActivity.isVipActive) {
                experience = playerQuestReward.g * 2
                val goldText = requireView().findViewById<TextView>(ResourceIds.text_reward_gold)
                val formattedGoldText = getString(R.string.crystals).format(experience.toString())
                goldText.text = formattedGoldText

                gold = playerQuestReward.xp * 2
                val experienceText = requireView().findViewById<TextView>(ResourceIds.text_reward_experience)
                experienceText.text = gold.formatXp()
            }

            // Shows the player's c as the tier count, or "0" when there is no PlayerQuest.
            playerQuest?.let { player ->
                val levelCountText = requireView().findViewById<TextView>(ResourceIds.quest_level_text_view3)
                levelCountText.text = player.c.toString()
            } ?: run {
                val levelCountText = requireView().findViewById<TextView>(ResourceIds.quest_level_text_view3)
                levelCountText.text = "0"
            }

            // No PlayerQuest, or s of 0 or 3, is handled as not running: abandon is disabled and
            // the progress bar, progress text and details panel are hidden.
            if (playerQuest == null || playerQuest.s == 0 || playerQuest.s == 3) {

                val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                abandonButton.isEnabled = false

                // While tiers remain beyond currentLevel the quest can be started. Once every tier
                // is used the start button becomes a reset that asks first. For example, with 3
                // tiers and c = 3, restartQuest runs only after the player confirms.
                if (it.o.l.size > currentLevel) {
                    bindStartButton(details.n, it.t)
                } else {
                    val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton.setText(R.string.reset)
                    startButton.onClick { _ ->
                        dialogHelper.showYesNoDialogByIds(context = startButton.context, title = R.string.reset_quest,
                            content = R.string.reset_quest_desc, positive = {
                            mainActivity.showLoading()
                            questViewModel.restartQuest(it.id.toString(), it.d.n, it.t)
                        })
                    }
                }

                val progressBar = requireView().findViewById<ProgressBar>(ResourceIds.progress_bar)
                progressBar.visibility = View.GONE

                val progressText = requireView().findViewById<TextView>(ResourceIds.text_progress)
                progressText.visibility = View.GONE

                val questDetails = requireView().findViewById<ViewGroup>(ResourceIds.layout_details)
                questDetails.visibility = View.GONE

            } else {

                // Running quest: when p equals g, start becomes a complete button. Otherwise start
                // is disabled and abandon is offered.
                if (playerQuest.p == playerQuest.g) {

                    val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton.isEnabled = true
                    startButton.text = getString(R.string.complete_quest)

                    startButton.onClick { _ ->
                        mainActivity.showLoading()
                        questViewModel.completeQuest(it.t)

                        val levelCountTextView = requireView().findViewById<TextView>(ResourceIds.quest_level_text_view3)
                        // After completeQuest is called, the tier count is bumped on screen by
                        // parsing the current text (2 becomes 3) without waiting for a state. The
                        // parse requires the text to hold an integer.
                        val levelCount = (levelCountTextView.text.toString().toInt() + 1)
                        val levelCountText = requireView().findViewById<TextView>(ResourceIds.quest_level_text_view3)
                        levelCountText.text = levelCount.toString()
                    }

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = false

                    // The same progress binding is used in both branches, with playerQuest.p as
                    // progress and playerQuest.g as goal.
                    bindProgress(playerQuest.p, playerQuest.g)

                } else {

                    val startButton = requireView().findViewById<ScaleButton>(ResourceIds.button_start)
                    startButton.isEnabled = false

                    bindProgress(playerQuest.p, playerQuest.g)

                    val abandonButton = requireView().findViewById<ScaleButton>(ResourceIds.button_abandon)
                    abandonButton.isEnabled = true
                    // The confirmed abandon passes the quest's id and type along with details.n,
                    // which was captured earlier as questName.
                    abandonButton.onClick { _ ->

                        dialogHelper.showYesNoDialogByIds(
                            context = abandonButton.context,
                            title = R.string.abandon_quest,
                            content = R.string.abandon_quest_desc,
                            positive = {
                            mainActivity.showLoading()
                            questViewModel.abandonQuest(it.id, questName, it.t)
                        })
                    }
                }
            }
        }
    }
}
