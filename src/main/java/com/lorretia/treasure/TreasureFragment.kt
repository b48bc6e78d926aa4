/*
 * Runs a chest-opening sequence driven by taps on view_click. The closed chest cross-fades into
 * the opened one, each reward then appears on a single card that flips to the next, and at the end
 * the full list appears with a collect button that pops the fragment. The rewards and chest type
 * come from the fragment arguments, and step, rewardIndex and rewardCount carry progress between
 * taps. ChestAudio is resumed, paused and released along with the fragment.
 */
package com.lorretia.treasure

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.fadeIn as appear
import app.ext.fadeOut as disappear
import app.ext.fadeIn
import app.ext.fadeOut
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setBackgroundRes
import app.ext.setOnClick as setScaledClick
import app.ext.toFormattedString
import com.lorretia.R
import com.lorretia.audio.ChestAudio
import com.lorretia.model.ChestReward
import com.lorretia.state.auth.AuthAwareFragment
import com.lorretia.view.main.MainActivity
import kotlinx.android.synthetic.main.fragment_treasure.*
import org.koin.android.ext.android.get

class TreasureFragment : AuthAwareFragment() {

    override val layoutId: Int = R.layout.fragment_treasure

    private val mainActivity: MainActivity by lazy { activity as MainActivity }
    private val rewardService: ChestAudio by lazy { get<ChestAudio>() }

    /**
     * Missing arguments give an empty list; a missing chest type reads as 0, the silver chest.
     */
    private val rewards by lazy { arguments?.getParcelableArrayList<ChestReward>("arg:treasureReward") ?: arrayListOf() }
    private val chestType by lazy { arguments?.getInt("arg:chestType") ?: 0 }

    /**
     * step counts handled taps, rewardIndex points at the next reward to show, and rewardCount is
     * the list size.
     */
    private var step = 0
    private var rewardCount = 0
    private var rewardIndex = 0

    private fun setupRecycler() {
        rewards_recycler_view.layoutManager = GridLayoutManager(rewards_recycler_view.context, 1, RecyclerView.HORIZONTAL, false)
        rewards_recycler_view.adapter = RewardsAdapter(rewards)
    }

    private fun setupViews() {
        mainActivity.showLevelViews()

        setChestImages()
        setupRecycler()

        layout_reward.setBackgroundRes(R.drawable.background_shop_single_item)

        view_click.setOnClickListener {
            advanceStep()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainActivity.backPressEnabled = false
        runDelayed(200L) {
            mainActivity.dismissLoading()
        }

        setupViews()

        // advanceStep compares step against this count; the listener set in setupViews cannot fire
        // before this assignment because both run on the main thread.
        rewardCount = rewards.size

        button_collect.visibility = View.INVISIBLE
        button_collect.setScaledClick {
            rewardService.playCloseChest()
            fragmentManager?.popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        rewardService.resumeAll()
    }

    override fun onPause() {
        super.onPause()
        rewardService.pauseAll()
    }

    override fun onDestroy() {
        super.onDestroy()

        rewardService.releaseAll()

        mainActivity.backPressEnabled = true
        mainActivity.hideLevelViews()
        mainActivity.navigator.notifyScreenClosed()
    }

    // The first tap opens the chest, the following taps flip through the rewards,
    // and the tap after the last reward shows the summary list.
    private fun advanceStep() {
        // With three rewards, step 0 opens the chest on reward 0, steps 1 and 2 flip to rewards 1
        // and 2, and step 3 shows the list. From step 4 on, no branch matches and taps do nothing.
        // With one reward the middle range is empty, so the second tap goes straight to the list.
        when (step) {
            0 -> {
                fadeChestImages()
                showNextReward()
                step++
            }
            in 1 until rewardCount -> {
                flipToNextReward()
                rewardService.playItemFlip()
                step++
            }
            rewardCount -> {
                layout_reward.disappear()
                rewardService.playSlide()
                rewards_recycler_view.visibility = View.VISIBLE
                rewards_recycler_view.appear()
                text_rewards.visibility = View.VISIBLE
                button_collect.visibility = View.VISIBLE
                image_opened_chest.fadeOut(300L)
                step++
            }
        }
    }

    private fun setChestImages() {
        val opened: Int
        val image: Int
        // Each type picks a closed image for image_chest and an opened one for image_opened_chest;
        // type 3 and unknown types fall to else with -1 for both.
        when (chestType) {
            0 -> {
                opened = R.drawable.chest_silver_opened
                image = R.drawable.chest_silver
            }
            1 -> {
                opened = R.drawable.chest_gold_opened
                image = R.drawable.chest_gold
            }
            2 -> {
                opened = R.drawable.chest_special_opened
                image = R.drawable.chest_special
            }
            4 -> {
                opened = R.drawable.button_capsule_off
                image = R.drawable.button_capsule_on
            }
            5 -> {
                opened = R.drawable.chest_pbt_opened
                image = R.drawable.chest_pbt
            }
            6 -> {
                opened = R.drawable.chest_quest_opened
                image = R.drawable.chest_quest
            }
            7 -> {
                opened = R.drawable.chest_blockchain_opened
                image = R.drawable.chest_blockchain
            }
            else -> {
                opened = -1
                image = -1
            }
        }
        image_chest.loadImage(image)
        image_opened_chest.loadImage(opened)
    }

    private fun fadeChestImages() {
        val fadeDuration = 300L
        // The closed chest fades over 700 ms against 300 ms for the opened one, so both stay
        // partly visible during the cross-fade.
        image_opened_chest.fadeIn(fadeDuration)
        image_chest.fadeOut(fadeDuration + 400L)
    }

    private fun showNextReward() {
        // rewardIndex is 0 here, since only the step 0 branch calls this.
        val reward = rewards[rewardIndex]

        rewardService.playOpenChest()

        text_reward_title.text = reward?.n

        image_reward.loadFromFirebase(reward?.i)

        val amount = if (reward.a is Double) reward.a.toFormattedString() else reward.a
        text_reward_amount.text = context?.getString(R.string.plus_prefix_text)?.format(amount)

        layout_reward.appear()
        layout_reward.animate().y(view_reward_anchor.y).apply {
            duration = 2000L
        }

        rewardIndex++
    }

    private fun flipToNextReward() {
        // Captured before the animation so the end action shows this reward even after rewardIndex
        // has moved on.
        val reward = rewards[rewardIndex]

        image_opened_chest.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce_up))

        layout_reward.animate().apply {
            withLayer()
            // At 90 degrees the card is edge-on, so its content is swapped while it cannot be
            // seen.
            rotationY(90f)
            duration = 300
            withEndAction {
                // Safe calls keep the end action from failing if the fragment's views are gone
                // when the animation finishes.
                text_reward_title?.text = reward?.n

                image_reward?.loadFromFirebase(reward?.i)

                val amount = if (reward.a is Double) reward.a.toFormattedString() else reward.a
                text_reward_amount?.text = context?.getString(R.string.plus_prefix_text)?.format(amount)

                layout_reward?.run {
                    // Starting from -90 and turning back to 0 finishes the flip from the other
                    // side, with the new reward face-on.
                    rotationY = -90f
                    animate().apply {
                        rotationY(0f)
                        duration = 300
                    }
                }
            }
        }

        // Incremented at once rather than in the end action, so a quick next tap reads the
        // following reward even while this flip runs.
        rewardIndex++
    }

}
