package com.lorretia.patch.badges

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.ext.findImageView
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setBackgroundRes as setBackground
import app.ext.setOnClick
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.lorretia.R
import com.lorretia.core.helper.ViewMessenger
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.lorretia.core.platform.customview.LoadingDialogHelper
import com.lorretia.core.platform.customview.PatchBadgeView
import com.lorretia.model.Sell
import com.lorretia.model2.Modifier
import com.lorretia.model2.Stickers
import com.lorretia.livedata.FragmentLiveData
import com.lorretia.livedata.badges.BadgeObservers
import com.lorretia.livedata.global.GlobalCrPowerLiveData
import com.lorretia.quests.QuestStateObserver
import com.lorretia.audio.TapAudioController
import com.lorretia.base.ToastHelper
import com.lorretia.trade.TradeFragment
import com.lorretia.treasure.TreasureFragment
import io.phoneum.kit.customview.ScaleButton
import org.koin.core.KoinComponent

/**
 * Shows a dialog of ten patch badges and acts as its own LifecycleOwner, so the LiveData prize
 * observers bound in bindPrizeViews run only while the dialog is open. Tapping a badge opens a
 * sell dialog whose result goes to listener. The caller can then call updateBadgeAmount with that
 * badge view to subtract the amount.
 */
class PatchBadgesDialog : ToastHelper(), KoinComponent, LifecycleOwner {

    /**
     * The scope and the scope.get fields are resolved when the object is constructed, while the by
     * lazy dependencies are fetched from Koin only on first use.
     */
    private val scope = getKoin().getScope("mainScope")
    private val rewardLoader by lazy { getKoin().get<TreasureRewardLoader>() }
    private val feedbackHelper by lazy { getKoin().get<ViewMessenger>() }
    private val dialogHelper by lazy { getKoin().get<DialogHelper>() }
    private val tapAudio = scope.get<TapAudioController>()
    private val loadingOverlay by lazy { getKoin().get<LoadingDialogHelper>() }
    private val transactionHelper by lazy { getKoin().get<ShopDialogs>() }
    private val badgeLiveData by lazy { getKoin().get<GlobalCrPowerLiveData>() }
    private val fragmentRouter = scope.get<FragmentLiveData>()
    private val questState = scope.get<QuestStateObserver>()
    /**
     * Filled by bindBadge, one entry per badge and possibly null, in bindBadges order. Read by
     * bindRedeemButton to count owned badges, and cleared on dismiss.
     */
    private val patchEntries = arrayListOf<Modifier?>()
    private val badgeViewModel by lazy { getKoin().get<BadgeObservers>() }

    /**
     * Assigned only in show, so reading the lifecycle before the first show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    private var dialog: MaterialDialog? = null

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    /**
     * Holds the text returned by the last sell dialog. updateBadgeAmount parses it with toInt, so
     * it must be a whole number by the time that method runs.
     */
    private var lastAmount: String = ""

    /**
     * Receives the badge code, the text entered in the sell dialog and the tapped badge view.
     * Nothing is sent when it is null.
     */
    var listener: RedeemListener? = null

    /**
     * A null context returns before anything is built. badgesValue must not be null, because
     * bindBadges dereferences it with !! and throws before the dialog is shown.
     */
    fun show(context: Context?, badges: Stickers?, badgesValue: Sell?) {
        context ?: return
        // A fresh registry on each show is moved to STARTED, so the observers added in
        // bindPrizeViews are active at once and get the current LiveData values.
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        lifecycleRegistry.markState(Lifecycle.State.STARTED)
        dialog = MaterialDialog(context).apply {
            customView(R.layout.view_patch_badges)
        }
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.attributes?.let {
            it.windowAnimations = R.style.ProfileDialogAnimation
        }
        // bindBadges must run before bindRedeemButton, because the redeem check counts the entries
        // that bindBadges puts into patchEntries.
        dialog?.getCustomView()?.let { view ->
            view.findViewById<View>(R.id.view_background).setOnClick { dialog?.dismiss() }
            val tvGold = view.findViewById<TextView>(R.id.times_completed_text_view)
            val tvXp = view.findViewById<TextView>(R.id.success_text_view)
            val tvPHM = view.findViewById<TextView>(R.id.phm_text_view)
            val textPrizePool = view.findViewById<TextView>(R.id.text_prize_pool)
            bindPrizeViews(tvGold, tvXp, tvPHM, textPrizePool)
            val backgroundImageView = view.findViewById<ImageView>(R.id.image_background_patch_badges)
            backgroundImageView.loadImage(R.drawable.background_badges_section)
            val chestImage = view.findViewById<AppCompatImageView>(R.id.image_chest)
            chestImage.loadImage(R.drawable.chest_pbt)
            val backButton = view.findViewById<ScaleButton>(R.id.button_back)
            bindBackButton(backButton, dialog)
            bindBadges(view, badges, badgesValue)
            val redeemButton = view.findViewById<ScaleButton>(R.id.button_redeem)
            bindRedeemButton(redeemButton)
            val statsLayout = view.findViewById<ConstraintLayout>(R.id.stats_layout)
            statsLayout.setBackground(R.drawable.background_blue)
            val poolInfo = view.findViewById<ScaleButton>(R.id.button_pool_info)
            poolInfo.setOnClick { dialogHelper.showBuyPhtChestDialog(context) }
            val tradeButton = view.findViewById<ScaleButton>(R.id.button_open_trade)
            tradeButton.setOnClick {
                fragmentRouter.update(TradeFragment() to "trades")
                dialog?.dismiss()
            }
        }
        // Clearing patchEntries matters because each show adds ten more entries; without it, a
        // second show would count the badges from the earlier show as well.
        dialog?.setOnDismissListener {
            patchEntries.clear()
            // The prize observers end with the dialog, so a dismissed dialog is not updated.
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
        dialog?.show()
    }

    private fun bindBackButton(backButton: ScaleButton, dialog: MaterialDialog?) {
        backButton.setBackground(R.drawable.button_close)
        backButton.setOnClick { dialog?.dismiss() }
    }

    /**
     * A null badges object gives null to every bindBadge call, so each badge view gets
     * setup(null).
     */
    private fun bindBadges(view: View, badges: Stickers?, badgesValue: Sell?) {
        val hook = view.findViewById<PatchBadgeView>(R.id.badge_hook)
        bindBadge(hook, badges?.h, R.string.hook, "h", badgesValue!!.h, R.drawable.patch_hook)

        val sword = view.findViewById<PatchBadgeView>(R.id.badge_sword)
        bindBadge(sword, badges?.s, R.string.sword, "s", badgesValue.s, R.drawable.patch_sword)

        val potion = view.findViewById<PatchBadgeView>(R.id.badge_potion)
        bindBadge(potion, badges?.p, R.string.potion, "p", badgesValue.p, R.drawable.patch_potion)

        val rum = view.findViewById<PatchBadgeView>(R.id.badge_rum)
        bindBadge(rum, badges?.b, R.string.rum, "b", badgesValue.b, R.drawable.patch_rum)

        val telescope = view.findViewById<PatchBadgeView>(R.id.badge_telescope)
        bindBadge(telescope, badges?.t, R.string.telescope, "t", badgesValue.t, R.drawable.patch_telescope)

        val flag = view.findViewById<PatchBadgeView>(R.id.badge_flag)
        bindBadge(flag, badges?.f, R.string.flag, "f", badgesValue.f, R.drawable.patch_flag)

        val goldMap = view.findViewById<PatchBadgeView>(R.id.badge_map)
        bindBadge(goldMap, badges?.gm, R.string.golden_map, "gm", badgesValue.gm, R.drawable.patch_map)

        val chest = view.findViewById<PatchBadgeView>(R.id.badge_chest)
        bindBadge(chest, badges?.c, R.string.chest, "c", badgesValue.c, R.drawable.patch_chest)

        val gold = view.findViewById<PatchBadgeView>(R.id.badge_coin)
        bindBadge(gold, badges?.g, R.string.gold_coin, "g", badgesValue.g, R.drawable.patch_coin)

        val pinkBadge = view.findViewById<PatchBadgeView>(R.id.badge_ruby)
        bindBadge(pinkBadge, badges?.r, R.string.ruby, "r", badgesValue.r, R.drawable.patch_ruby)
    }

    /**
     * Adds the badge to patchEntries and sets its count from badge.a. A long press shows the name
     * with a shake and a tap sound. A tap opens the sell dialog with this badge's code, name,
     * multiplier and image.
     */
    private fun bindBadge(
        instance: PatchBadgeView,
        badge: Modifier?,
        @StringRes name: Int,
        code: String,
        multiplier: Double,
        resource: Int
    ) {
        patchEntries.add(badge)

        instance.setup(badge?.a)
        instance.setOnLongClickListener {
            feedbackHelper.showResource(instance, name)
            instance.startAnimation(AnimationUtils.loadAnimation(instance.context, R.anim.shakeonce))
            tapAudio.playTap()
            true
        }
        instance.setOnClick {
            tapAudio.playTap()
            requestRedeem(code, instance.context.getString(name), multiplier, resource, instance.context, instance)
        }
    }

    /**
     * Counts the entries whose a is above zero, treating a null entry or a null a as zero. For
     * example, nine owned badges and one at 0 give amount 9, so the button is disabled.
     */
    private fun bindRedeemButton(redeemButton: ScaleButton) {
        var amount = 0
        patchEntries.forEach {
            if ((it?.a ?: 0) > 0) amount++
        }
        redeemButton.setBackground(R.drawable.button_background)
        redeemButton.startAnimation(AnimationUtils.loadAnimation(redeemButton.context, R.anim.pulse))
        // Redeeming needs all ten patch badges
        redeemButton.isEnabled = amount == 10
        // After one second the hint is shown, the button is dimmed to 0.6 alpha and the pulse
        // animation started above is stopped.
        if (!redeemButton.isEnabled) {
            runDelayed(1000) {
                feedbackHelper.showResource(redeemButton, R.string.collect_all_to_redeem)
                redeemButton.alpha = 0.6f
                redeemButton.clearAnimation()
            }
        }

        // The overlay is shown before the request, and each result callback closes it first.
        redeemButton.setOnClick {
            loadingOverlay.show(redeemButton.context)
            // Every callback closes the loading overlay first. On success the dialog closes only
            // after the treasure screen is routed, and then quest readiness is reported.
            rewardLoader.loadTreasureRewards(onSuccess = { treasures, questReady ->
                loadingOverlay.dismiss(redeemButton.context)
                tapAudio.playWin()
                val arguments = Bundle().apply {
                    // Passes the reward list and the chest type to TreasureFragment under these
                    // argument keys.
                    putParcelableArrayList("arg:treasureReward", treasures)
                    putInt("arg:chestType", 5)
                }
                fragmentRouter.update(TreasureFragment().apply { this.arguments = arguments } to "treasure")

                dismiss()
                questState.update(questReady to 5)
            }, onNotEnoughStickersError = {
                loadingOverlay.dismiss(redeemButton.context)
                dialogHelper.showInfoDialogByIds(redeemButton.context, R.string.error, R.string.not_enough_patch_badges)

            }, onGeneralError = {
                loadingOverlay.dismiss(redeemButton.context)
                it.error?.localizedMessage?.let {
                    // Both toasts can appear when the error has a localized message and a message
                    // resource id; with neither, no toast is shown.
                    showToast(redeemButton.context, it)
                }
                it.messageResId?.let {
                    showToast(redeemButton.context, it)
                }
            })
        }
    }

    /**
     * lastAmount is stored before the listener is called, so an updateBadgeAmount call made from
     * inside onRedeem already subtracts the new amount.
     */
    private fun requestRedeem(code: String, name: String, amount: Double, resource: Int, context: Context, instance: PatchBadgeView) {
        transactionHelper.showSellItemDialog(context, name, amount, resource) {
            lastAmount = it
            listener?.onRedeem(code, it, instance)
        }
    }

    /**
     * Builds a separate success dialog, plays the redeem sound and closes the dialog after 2000
     * ms. A null context does nothing. Handler() binds to the calling thread's Looper, so this
     * must be called on a thread that has one.
     */
    fun showSuccess(context: Context?) {
        context ?: return
        val success = MaterialDialog(context).apply {
            customView(R.layout.dialog_success)
        }
        success.getCustomView().findImageView(R.id.background_image_view).loadImage(R.drawable.dialog_success)
        tapAudio.playRedeem()
        success.window?.setBackgroundDrawableResource(android.R.color.transparent)
        success.show()
        Handler().postDelayed({
            success.dismiss()
        }, 2000)
    }

    /**
     * An empty or GONE amount label resets the badge to 0. Otherwise the new count is the label
     * value minus lastAmount; for example, label "7" and lastAmount "3" give setup(4). toInt
     * throws NumberFormatException when either text is not a whole number.
     */
    fun updateBadgeAmount(instance: PatchBadgeView) {
        val label = instance.findViewById<AppCompatTextView>(R.id.text_amount)
        if (label.text == "" || label.visibility == View.GONE) {
            instance.setup(0)
        } else {
            val textView = label.findViewById<AppCompatTextView>(R.id.text_amount)
            val newAmount = textView.text.toString().toInt() - lastAmount.toInt()
            instance.setup(newAmount)
        }
    }

    /**
     * All four observers are tied to this dialog's lifecycle and are removed when dismiss marks it
     * DESTROYED. Null values are skipped, so the views keep their last text.
     */
    private fun bindPrizeViews(tvGold: TextView, tvXp: TextView, tvPhm: TextView, textPrizePool: TextView) {
        badgeViewModel.badgeGoldObserver.observe(this) {
            it ?: return@observe
            tvGold.text = it.toString()
        }
        badgeViewModel.badgeXpObserver.observe(this) {
            it ?: return@observe
            tvXp.text = it.toString()
        }
        badgeViewModel.badgePhmObserver.observe(this) {
            it ?: return@observe
            tvPhm.text = it.toString()
        }
        badgeLiveData.observe(this) {
            it ?: return@observe
            // The %d conversion needs the LiveData value to be an integral number.
            textPrizePool.text = String.format("Prize pool: %d PHT", it)
        }
    }

    /**
     * Implemented by the caller to carry out a single badge sale.
     */
    interface RedeemListener {
        fun onRedeem(code: String, text: String, view: PatchBadgeView)
    }

    /**
     * Triggers the dismiss listener set in show, which clears patchEntries and destroys the
     * lifecycle. The call returns null if show never built a dialog.
     */
    fun dismiss() = dialog?.dismiss()
}
