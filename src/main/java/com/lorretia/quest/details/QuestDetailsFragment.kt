/*
 * Shows one quest's details and runs its play loop. The player taps a dig button to raise a coin
 * count toward a target, and reaching the target asks the controller to complete the quest.
 * bindContent fills in the reward, level and dig views from the fragment arguments and starts
 * observing the controller's state. Each state the controller emits (started, completed,
 * abandoned, restarted, plus three list states and an error) rewires the start and abandon buttons
 * and shows or hides the dig controls. A weekly cooldown together with a stored plays counter
 * decides whether the start button opens the confirm dialog or an out-of-plays notice.
 */
package com.lorretia.quest.details

import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer

import app.ext.formatXp
import app.ext.loadImage
import app.ext.setOnClick as onClick
import app.ext.vibrate

import com.lorretia.R
import com.lorretia.audio.QuestAudioPlayer
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.ads.UnityInterstitialCallback
import com.lorretia.core.platform.customview.VibrationToggleButton
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.playsCounter
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.lorretia.e.h.stats.LongStatObserver
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.quest.detail.QuestDetailFragment
import com.lorretia.quest.details.QuestController.QuestAbandonedState
import com.lorretia.quest.details.QuestController.QuestLoadedState
import com.lorretia.quest.details.QuestController.QuestRestartedState
import com.lorretia.quest.details.QuestController.QuestUpdatedState
import com.lorretia.quests.ui.QuestsViewModel.QuestsEmptyViewState
import com.lorretia.quests.ui.QuestsViewModel.QuestsLoadingViewState
import com.lorretia.quests.ui.QuestsViewModel.QuestsRefreshingViewState
import com.lorretia.view.main.MainActivity

import io.phoneum.kit.customview.ScaleButton

import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The host activity must be a MainActivity, because the lazy mainActivity cast runs on first use
 * and loading dialogs are shown and dismissed through it.
 */
class QuestDetailsFragment : QuestDetailFragment() {

    override val layoutId: Int = R.layout.fragment_quest_details

    /**
     * The crystal and XP rewards for the current level, already doubled for VIP players.
     * bindContent sets them and a completion with a next level updates them, and the completion
     * dialog reads them.
     */
    private var rewardCrystals = 0
    private var rewardXp = 0

    /**
     * The audio player is resolved from this named Koin scope rather than the default one, so that
     * scope must exist when the fragment is constructed.
     */
    private val koinScope = getKoin().getScope("mainScope")

    private val questViewModel by viewModel<QuestController>()

    private val questAudio = koinScope.get<QuestAudioPlayer>()

    private val mainActivity: MainActivity by lazy { activity as MainActivity }

    private val adHelper: AdManager by lazy { get<AdManager>() }


    /**
     * Observed with viewLifecycleOwner, so updates stop when the view is destroyed. The Observer
     * takes any ViewState, which is why list states from QuestsViewModel are handled here too.
     */
    private fun observeQuestState() {
        questViewModel.state.observe(viewLifecycleOwner, object : Observer<ViewState> {
            override fun onChanged(state: ViewState?) {
                state?.also {
                    // Every non-null state first dismisses the loading dialog that the confirm
                    // actions below show before calling the controller.
                    mainActivity.dismissLoading()
                    // The quest has started: the start button locks, abandon unlocks, and the dig
                    // controls appear for the new target.
                    if (it is QuestUpdatedState) {
                        view?.findViewById<ScaleButton>(R.id.start_button)!!.isEnabled = false
                        view?.findViewById<ScaleButton>(R.id.start_button)!!.text = getString(R.string.start_quest)
                        questAudio.playQuestBegin()
                        view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = true
                        // The goal from "sq" is read straight back as the dig target, so
                        // setEnergy must run before getEnergy.
                        questViewModel.setEnergy(it.gl)
                        val gold = questViewModel.getEnergy()
                        showDigProgress(gold)
                        // The click handler is set here so that the abandon call gets this state's
                        // questId and questTitle. Once confirmed, the dig views are hidden right
                        // away instead of waiting for QuestAbandonedState.
                        view?.findViewById<ScaleButton>(R.id.abandon_button)!!.onClick {
                            helper.showYesNoDialogByIds(context, R.string.abandon_quest,
                                R.string.abandon_quest_desc,
                                positive = {
                                    mainActivity.showLoading()
                                    questViewModel.abandonQuest((state as QuestUpdatedState).questId,
                                        (state as QuestUpdatedState).questTitle)
                                    view?.findViewById<Button>(R.id.button_crystal_dig)!!.visibility = View.GONE
                                    view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.visibility = View.GONE
                                    view?.findViewById<TextView>(R.id.clicks_counter)!!.visibility = View.GONE
                                    view?.findViewById<TextView>(R.id.button_vibrate)!!.visibility = View.GONE
                                })
                        }
                        view?.findViewById<ImageView>(R.id.state_image_view)!!.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.state_image_view)!!.loadImage(R.drawable.icon_active)
                        finishWithResult()
                    } else if (it is QuestLoadedState) {
                        val twoItems: String = getString(R.string.received_two_items_text)
                            .format("$rewardCrystals Crystals", rewardXp.formatXp())
                        helper.showQuestCompletedDialog(context, R.string.quest_completed,
                            twoItems, null, false,
                            positive = {
                                mainActivity.showLoading()
                                adHelper.showInterstitialAd()
                            })
                        questAudio.playQuestComplete()
                        view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = false
                        showStartButton(questViewModel.quest.d.n)
                        view?.findViewById<Button>(R.id.button_crystal_dig)!!.visibility = View.GONE
                        view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.clicks_counter)!!.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.button_vibrate)!!.visibility = View.GONE
                        // When the state carries a level, its gl becomes the new dig target, and
                        // the coin count is reset right after. A null level leaves the previous
                        // target in place.
                        it.level?.let { level -> questViewModel.setEnergy(level.gl) }
                        questViewModel.resetCoins()
                        // With a next level, the next rewards are doubled for VIP players before
                        // they are stored and shown. For example, g = 5 and xp = 200 become 10 and
                        // 400.
                        it.nextLevel?.let { level ->
                            var gems = level.g
                            var experience = level.xp
                            if (mainActivity.isVipActive) {
                                gems = level.g * 2
                                experience = level.xp * 2
                            }
                            rewardCrystals = gems
                            rewardXp = experience
                            view?.findViewById<TextView>(R.id.times_completed_text_view)!!.text =
                                getString(R.string.crystals).format(gems.toString())
                            view?.findViewById<TextView>(R.id.success_text_view)!!.text = experience.formatXp()
                            view?.findViewById<ImageView>(R.id.quest_level_image)!!.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.quest_level_text_view)!!.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.quest_level_text_view)!!.text = level.c.toString()
                            view?.findViewById<ImageView>(R.id.state_image_view)!!.visibility = View.GONE

                            finishWithResult()
                        } ?: run {
                            view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = false
                            view?.findViewById<ImageView>(R.id.state_image_view)!!.loadImage(R.drawable.icon_completed)
                            view?.findViewById<ScaleButton>(R.id.start_button)!!.setText(R.string.reset)
                            view?.findViewById<ScaleButton>(R.id.start_button)!!.onClick { button ->
                                helper.showYesNoDialogByIds(button.context, R.string.reset_quest,
                                    R.string.reset_quest_desc,
                                    positive = {
                                        mainActivity.showLoading()
                                        questViewModel.restartQuest(
                                            questViewModel.quest.id.toString(),
                                            questViewModel.quest.d.n
                                        )
                                    })
                            }
                        }
                    } else if (it is QuestAbandonedState) {
                        helper.showInfoDialogByIds(
                            context,
                            R.string.abandon_quest, R.string.quest_abandoned_successfully
                        )
                        view?.findViewById<Button>(R.id.button_crystal_dig)!!.visibility = View.GONE
                        view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.clicks_counter)!!.visibility = View.GONE
                        view?.findViewById<TextView>(R.id.button_vibrate)!!.visibility = View.GONE
                        showStartButton(it.questTitle)
                        questAudio.playQuestAbandon()
                        view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = false
                        questViewModel.resetCoins()
                        view?.findViewById<ImageView>(R.id.state_image_view)!!.visibility = View.GONE

                        finishWithResult()
                    } else if (it is QuestRestartedState) {
                        helper.showInfoDialogByIds(
                            context,
                            R.string.reset_quest_success, R.string.reset_quest_success_desc
                        )
                        showStartButton(it.questTitle)
                        view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = false
                        questViewModel.resetCoins()
                        view?.findViewById<ImageView>(R.id.state_image_view)!!.visibility = View.GONE

                        questViewModel.incrementLives()
                        finishWithResult()
                        fragmentManager?.popBackStack()
                    } else if (it is QuestsLoadingViewState) {
                        view?.findViewById<ScaleButton>(R.id.start_button)!!.let { button ->
                            button.setText(R.string.reset)
                            view?.findViewById<ScaleButton>(R.id.start_button)?.onClick {
                                helper.showYesNoDialogByIds(button.context, R.string.reset_quest,
                                    R.string.reset_quest_desc,
                                    positive = {
                                        mainActivity.showLoading()
                                        questViewModel.restartQuest(
                                            questViewModel.quest.id.toString(),
                                            questViewModel.quest.d.n
                                        )
                                    })
                            }
                        }
                        helper.showInfoDialogByIds(context,
                            R.string.reward_ended, R.string.quest_already_completed_desc)
                    } else if (it is QuestsRefreshingViewState) {
                        view?.findViewById<ScaleButton>(R.id.start_button)?.let { button ->
                            button.isEnabled = true
                            button.setText(R.string.start_quest)
                        }
                        helper.showInfoDialogByIds(context,
                            R.string.reward_ended, R.string.quest_not_enough_phm)
                    } else if (it is QuestsEmptyViewState) {
                        view?.findViewById<ScaleButton>(R.id.start_button)!!.let { button ->
                            button.setText(R.string.reset)
                            view?.findViewById<ScaleButton>(R.id.start_button)?.onClick {
                                helper.showYesNoDialogByIds(button.context, R.string.reset_quest,
                                    R.string.reset_quest_desc,
                                    positive = {
                                        mainActivity.showLoading()
                                        questViewModel.restartQuest(
                                            questViewModel.quest.id.toString(),
                                            questViewModel.quest.d.n
                                        )
                                    })
                            }
                        }
                        helper.showInfoDialogByIds(context,
                            R.string.quest_already_completed, R.string.quest_already_completed_desc)
                    } else if (it is ErrorState) {
                        it.error?.localizedMessage
                        it.messageResId
                    }
                }
            }
        })
    }

    /**
     * max is the dig target. The counter and progress bar start from the controller's stored coin
     * count, so a resumed quest shows its earlier progress.
     */
    private fun showDigProgress(max: Int) {
        view?.findViewById<TextView>(R.id.clicks_counter)?.let {
            it.visibility = View.VISIBLE
            it.text = questViewModel.getCoins().toString()
            view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.let { pb ->
                pb.max = max
                pb.progress = questViewModel.getCoins()
                pb.visibility = View.VISIBLE
            }
        }
        view?.findViewById<Button>(R.id.button_crystal_dig)!!.let {
            it.visibility = View.VISIBLE
            // Each tap adds a coin, then refreshes the counter and the bar. When the count reaches
            // max the controller is asked to complete the quest. For example, with max 50, the tap
            // that takes 49 to 50 triggers completeQuest.
            it.onClick {
                questViewModel.incrementCoins()
                if (vibrationEnabled) {
                    vibrate(vibratorService)
                }
                val coins = questViewModel.getCoins()
                updateClicksCounter()
                view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.let { pb ->
                    pb.max = max
                    pb.progress = coins
                    if (coins >= max) {
                        questViewModel.completeQuest()
                    }
                }
            }
        }
        view?.findViewById<VibrationToggleButton>(R.id.button_vibrate)!!.let {
            it.visibility = View.VISIBLE
            // The listener ignores the toggle's own value and flips the field, which starts as
            // true.
            it.setOnToggleListener {
                vibrationEnabled = !vibrationEnabled
            }
        }
    }

    private fun updateClicksCounter() {
        view?.findViewById<TextView>(R.id.clicks_counter)?.text = questViewModel.getCoins().toString()
    }

    /**
     * title only fills the confirm text. Each call replaces the start button's click handler.
     */
    private fun showStartButton(title: String) {
        view?.findViewById<ScaleButton>(R.id.start_button)!!.let {
            it.isEnabled = true
            it.text = getString(R.string.start_quest)
            it.onClick { view ->
                if (cooldownEnd <= lastCooldownTick) {
                    preferences.playsCounter = 0
                    questViewModel.recordFlipDate(lastCooldownTick + 7 * 24 * 60 * 60 * 1000)
                    helper.showConfirmDialog(view.context,
                        getString(R.string.start_quest),
                        getString(R.string.start_quest_desc).format(title),
                        positive = {
                            mainActivity.showLoading()
                            questViewModel.submitQuest()
                        })
                } else if (preferences.playsCounter < 2) {
                    helper.showConfirmDialog(view.context,
                        getString(R.string.start_quest),
                        getString(R.string.start_quest_desc).format(title),
                        positive = {
                            mainActivity.showLoading()
                            questViewModel.submitQuest()
                        })
                } else
                    helper.showInfoDialogByIds(view.context,
                        R.string.out_of_plays, R.string.out_of_plays_desc)
            }
        }
    }

    private var vibrationEnabled = true
    /**
     * Updated by the controller's current-date observer in bindContent.
     */
    private var lastCooldownTick = 0L
    /**
     * Updated by cooldownStore; a null value there records a flip date of 0 instead.
     */
    private var cooldownEnd = 0L


    private val cooldownStore by lazy {
        get<LongStatObserver>()
    }

    private val preferences by lazy {
        get<AppPreferences>()
    }

    /**
     * The cast assumes the fragment is attached when the service is first used, on the first
     * vibrating tap.
     */
    private val vibratorService by lazy {
        (context?.getSystemService(Context.VIBRATOR_SERVICE)) as Vibrator
    }

    /**
     * The state observer is registered before any setup, so state changes triggered later in this
     * method, such as restartQuest, reach it.
     */
    override fun bindContent() {
        observeQuestState()
        // The callback releases the loading dialog on every ad outcome, including errors, so the
        // completion flow never stays stuck behind it.
        adHelper.loadInterstitialAd(this.activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", object : UnityInterstitialCallback {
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
        // A quest from the arguments replaces the controller's quest. Without one, the
        // controller's existing quest is used below.
        val quest = arguments?.getParcelable<Quest>("arg:quest")
        quest?.let {
            questViewModel.quest = it
        }
        questViewModel.observeCurrentDate {
            lastCooldownTick = it
        }
        val quest2 = questViewModel.quest
        val questName = quest2.d.n
        val playerQuest: PlayerQuest? = arguments?.getParcelable<PlayerQuest>("arg:playerQuest")
        // The level is the entry in o.l whose c matches the player quest's c, or else the first
        // entry. With no player quest the match never succeeds, so index 0 is used, and an empty
        // list makes that fallback throw.
        val level = quest2.o.l.firstOrNull {
            playerQuest?.let { plQuest -> it.c == plQuest.c } ?: false
        } ?: quest2.o.l[0]
        if (!mainActivity.isVipActive) {
            rewardCrystals = level.g
            rewardXp = level.xp
        } else {
            rewardCrystals = level.g * 2
            rewardXp = level.xp * 2
        }
        view?.findViewById<TextView>(R.id.times_completed_text_view)!!.text =
            getString(R.string.crystals).format(rewardCrystals.toString())
        // This observer is tied to the view lifecycle, so cooldownEnd only changes while the view
        // exists.
        cooldownStore.observe(viewLifecycleOwner, object : Observer<Long> {
            override fun onChanged(time: kotlin.Long?) {
                time?.let {
                    cooldownEnd = time
                } ?: run {
                    questViewModel.recordFlipDate(0)
                }
            }

        })
        view?.findViewById<TextView>(R.id.success_text_view)!!.text = rewardXp.formatXp()
        // A missing player quest counts as 0, which is both the displayed level number and the
        // bound checked against o.l.size below.
        val count = playerQuest?.c ?: 0
        view?.findViewById<TextView>(R.id.quest_level_text_view)!!.text = count.toString()
        val gold = level.gl
        // The target must be set before showDigProgress, which uses the same value as the progress
        // bar maximum.
        questViewModel.setEnergy(gold)
        showDigProgress(gold)
        // Only a player quest whose s is neither 0 nor 3 keeps the dig controls that
        // showDigProgress just made visible and enables abandon. Every other case hides them again
        // below.
        if (playerQuest != null && playerQuest.s != 0 && playerQuest.s != 3) {
            view?.findViewById<ScaleButton>(R.id.start_button)!!.isEnabled = false

            view?.findViewById<ImageView>(R.id.quest_level_image)!!.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.quest_level_text_view)!!.visibility = View.VISIBLE

            view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = true
            // This bind-time handler uses quest2's id and name. A later QuestUpdatedState replaces
            // it with one that also hides the dig views.
            view?.findViewById<ScaleButton>(R.id.abandon_button)!!.onClick { view ->
                helper.showYesNoDialogByIds(view.context, R.string.abandon_quest,
                    R.string.abandon_quest_desc,
                    positive = {
                        mainActivity.showLoading()
                        questViewModel.abandonQuest(quest2.id, questName)
                    })
            }
        } else {
            view?.findViewById<ScaleButton>(R.id.abandon_button)!!.isEnabled = false
            view?.findViewById<ImageView>(R.id.quest_level_image)!!.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.quest_level_text_view)!!.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.button_crystal_dig)!!.visibility = View.GONE
            view?.findViewById<TextView>(R.id.clicks_counter)!!.visibility = View.GONE
            view?.findViewById<TextView>(R.id.button_vibrate)!!.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.level_progress_bar2)!!.visibility = View.GONE

            // While levels remain beyond count, the quest can be started. Otherwise it is
            // restarted immediately. For example, with 3 levels and c = 3, restartQuest runs
            // without any dialog.
            if (quest2.o.l.size > count) {
                showStartButton(questName)
            } else
                questViewModel.restartQuest(questViewModel.quest.id, questViewModel.quest.d.n)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
