/*
 * HomeFragment runs the home screen: it wires each button to a screen change, a dialog or a
 * view-model load, and turns the resulting LiveData states into dialogs, sounds, quest updates and
 * treasure screens. Most actions follow one path: a click shows MainActivity's loading overlay and
 * calls homeViewModel or goldBuryViewModel, then observeRewards or observeBoostState receives the
 * state, dismisses the overlay and reacts. Observers fill the fields canBuryGold, remainingCount
 * and asteroidRemainingCount, which click handlers read later. onViewCreated attaches listeners
 * and observers before it starts the initial loads. The connectivity receiver and the rewarded ad
 * follow the fragment's start/stop, pause/resume and destroy callbacks.
 */
package com.lorretia.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import app.ext.disableClick
import app.ext.isNetworkAvailable
import app.ext.runDelayed
import app.ext.setBackgroundRes as setDrawable
import app.ext.setupButton as setDrawableClick
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.ads.UnityRewardedCallback
import com.lorretia.core.helper.dialog.BuryGoldDialog
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.RewardListener
import com.lorretia.core.platform.customview.BoostView
import com.lorretia.core.platform.customview.ItemsDrawerView
import com.lorretia.core.platform.customview.PatchBadgeView
import com.lorretia.core.platform.customview.RewardedVideoAdView
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.firstTimePassed
import com.lorretia.prefs.questReady
import com.lorretia.livedata.FragmentLiveData
import com.lorretia.livedata.global.GlobalSdTimeLiveData
import com.lorretia.livedata.auth.PlayerEmailLiveData
import com.lorretia.observers.ads.AdsRemainingObservers
import com.lorretia.observers.game.GameObservers
import com.lorretia.e.h.referral.ReferralFlagObserver
import com.lorretia.shovel.ShovelObserverHolder
import com.lorretia.quests.QuestStateObserver
import com.lorretia.state.ErrorState
import com.lorretia.state.auth.AuthAwareFragment
import com.lorretia.coindetail.CoinDetailDialog
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.deposit.DepositFragment
import com.lorretia.earning.EarningFragment
import com.lorretia.email.verify.EmailEntryFragment
import com.lorretia.minigame.asteroid.AsteroidMinigameFragment
import com.lorretia.moregames.ViewMoreGamesFragment
import com.lorretia.patch.badges.PatchBadgesDialog
import com.lorretia.profile.GoldBuryViewModel
import com.lorretia.quests.ui.QuestsFragment
import com.lorretia.referral.ReferralCodeFragment
import com.lorretia.referral.ReferralFragment
import com.lorretia.sale.SaleFragment
import com.lorretia.settings.SettingsDialog
import com.lorretia.shop.ShopFragment
import com.lorretia.transactions.TransactionsFragment
import com.lorretia.treasure.TreasureFragment
import com.lorretia.wallets.WalletsDialog
import com.lorretia.view.kotlininvaders.KotlinInvadersActivity
import com.lorretia.view.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class HomeFragment : AuthAwareFragment() {

    override val layoutId = R.layout.fragment_home
    /**
     * getScope only looks up a scope that already exists, unlike getOrCreateScope on the next
     * line. Because this is a property initializer, "mainScope" must exist when the fragment is
     * constructed, not only when its view is created.
     */
    private val mainScope: Scope = getKoin().getScope("mainScope")
    /**
     * The wallets scope is created on first use and then shared, so walletsDialog and
     * coinDetailDialog both come from it.
     */
    private val walletsScope: Scope = getKoin().getOrCreateScope("walletsScope", named("scope:wallets"))

    /**
     * These scope fields are resolved eagerly at construction, while the `by inject()` fields
     * resolve on first access.
     */
    private val gameBridge: HomeAudioPlayer = mainScope.get()
    private val homeViewModel: RewardsViewModel by viewModel()
    private val goldBuryViewModel: GoldBuryViewModel by viewModel()
    private val dialogHelper: DialogHelper by inject()
    private val settingsDialog: SettingsDialog by inject()
    private val walletsDialog: WalletsDialog = walletsScope.get()
    private val coinDetailDialog: CoinDetailDialog = walletsScope.get()
    private val patchBadgesDialog: PatchBadgesDialog by inject()
    private val adManager: AdManager by inject()
    private val buryGoldDialog: BuryGoldDialog by inject()
    /**
     * The cast runs on first access and its result is cached. Reading it before the fragment is
     * attached fails, because activity is still null then.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }
    private val preferences: AppPreferences by inject()
    private val navigator: FragmentLiveData = mainScope.get()
    private val questState: QuestStateObserver = mainScope.get()
    private val shovelObserverHolder: ShovelObserverHolder = mainScope.get()
    private val referralFlag: ReferralFlagObserver by inject()
    private val saleTimer: GlobalSdTimeLiveData by inject()
    private val adsRemainingObservers: AdsRemainingObservers by inject()
    private val gameObservers: GameObservers by inject()

    private val emailObserver: PlayerEmailLiveData by inject()

    /**
     * The shovel state observer writes this and the incubator button reads it: true opens the
     * bury-gold dialog, false opens the claim-reward dialog. It starts true, so the bury dialog is
     * what a click shows before observeShovel has attached.
     */
    private var canBuryGold: Boolean = true
    /**
     * These hold the latest play counts from gameObservers. Both start at 0, so a game chosen
     * before the first value arrives gets the no-more-games dialog.
     */
    private var remainingCount: Int = 0
    private var asteroidRemainingCount = 0

    /**
     * The animation is loaded fresh on each call, so every online broadcast restarts the cloud
     * movement from the beginning.
     */
    private fun startCloudAnimation() {
        val cloudImage = requireView().findViewById<ImageView>(ResourceIds.image_cloud2)
        val animation = AnimationUtils.loadAnimation(context, R.anim.cloud2)
        cloudImage.startAnimation(animation)
    }

    /**
     * The receiver only gets broadcasts between onStart and onStop. Each one either restarts the
     * clouds or shows the blocking connection dialog.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isNetworkAvailable(context)) {
                startCloudAnimation()
            } else {
                showInternetError()
            }
        }
    }

    private fun showInternetError() {
        // cancelable = false and an empty callback mean the dialog itself is the only response.
        // Nothing retries after connectivity returns except the receiver's next broadcast.
        dialogHelper.showInfoDialogByIds(context, R.string.internet_connection_required, R.string.internet_connection_required_desc, cancelable = false) {}
    }

    /**
     * Renders the outcome of goldBuryViewModel.buryGold, which is triggered through the listener
     * set in setupBuryGoldListener. Null states are skipped, and every other state dismisses the
     * loading overlay first.
     */
    private fun observeBoostState() {
        goldBuryViewModel.state.observe(this, Observer { state ->
            state ?: return@Observer
            mainActivity.dismissLoading()
            when (state) {
                is GoldBuryViewModel.ReadyResult -> {
                    // The boost button belongs to the activity's layout, not this fragment's view.
                    // Only its text changes here; observeShovel controls its visibility.
                    val boostButton: BoostView = mainActivity.findViewById(ResourceIds.boost_bury_gold)
                    boostButton.text = getString(R.string.loading)

                    gameBridge.playActivated()
                    // Each reward path hands questState its quest flag paired with its own fixed
                    // number: 6 here, 7 for video ads and 11 for blockchain rewards.
                    questState.update(Pair(state.response.isQuestReadyToComplete, 6))
                }
                is GoldBuryViewModel.QuestNotReadyResult -> {
                    // Both "not ready" outcomes show an info dialog and play the same chest sound.
                    // Only the not-enough-gold dialog takes its body text from the state
                    // (messageId).
                    dialogHelper.showInfoDialogByIds(
                        context,
                        R.string.bury_gold_active,
                        R.string.bury_gold_active_desc
                    )
                    gameBridge.playStartChest()
                }
                is GoldBuryViewModel.NotEnoughGoldResult -> {
                    dialogHelper.showInfoDialogByIds(
                        context,
                        R.string.not_enough_gold,
                        state.messageId
                    )
                    gameBridge.playStartChest()
                }
                is ErrorState -> {
                    // If an ErrorState carries both an exception message and a resource id, two
                    // toasts are shown one after the other.
                    state.error?.localizedMessage?.let { showToast(it) }
                    state.messageResId?.let { showToast(it) }
                }
            }
        })
    }

    /**
     * Runs every time GetPlayerItemsState arrives. Each run registers three new observers on the
     * shared shovelObserver, owned by this fragment.
     */
    private fun observeShovel() {
        val shovelObserver = shovelObserverHolder.shovelObserver

        shovelObserver.observeExpirationTime(this, Observer { expiration ->
            expiration ?: return@Observer

            val boostButton: BoostView = mainActivity.findViewById(ResourceIds.boost_bury_gold)
            // Zero hides the boost button. Any other expiration shows it and is passed on to
            // startBuryGoldTimer.
            boostButton.visibility = if (expiration == 0L) View.GONE else View.VISIBLE
            // Despite the visibility rule above, this call runs for every non-null expiration,
            // zero included.
            mainActivity.startBuryGoldTimer(expiration)
        })

        shovelObserver.observeBuryGold(this, Observer { items ->
            items ?: return@Observer
            // The shovel state is set to true before the reward screen opens.
            shovelObserverHolder.shovelObserver.updateState(true)
            gameBridge.playStartDig()

            // Hold other routes first, then put the treasure screen over home. The blockchain reward
            // and navigator paths follow the same order.
            mainActivity.navigator.showHomeFragment()

            val fragment = TreasureFragment()
            val args = Bundle()
            args.putParcelableArrayList("arg:treasureReward", items)
            // The blockchain reward path builds the same two arguments with the same keys,
            // changing only the chest type (7 instead of 4).
            args.putInt("arg:chestType", 4)
            fragment.arguments = args

            replaceFragment(fragment, "treasure")

            // The boost button is hidden and its pulse stopped on the activity, and the loading
            // overlay is closed, after the treasure screen has been requested.
            mainActivity.run {
                val boostButton: BoostView = findViewById(ResourceIds.boost_bury_gold)
                with(boostButton) {
                    visibility = View.GONE
                    stopPulse()
                }

                dismissLoading()
            }
        })

        // Copies each shovel state into canBuryGold, which the incubator button reads when it is
        // clicked.
        shovelObserver.observeState(this, Observer {
            canBuryGold = it
        })
    }

    /**
     * One observer handles every RewardsViewModel state. The overlay is dismissed here for each
     * non-null state, so the later dismissLoading calls in some branches repeat it.
     */
    private fun observeRewards() {
        homeViewModel.state.observe(this, Observer { state ->
            state ?: return@Observer
            mainActivity.dismissLoading()

            when (state) {
                is RewardsViewModel.WalletsState -> {
                    // The wallet picked in the dialog goes to refreshCoinValue. CoinValueState,
                    // handled in the next branch, opens the coin detail dialog for state.wallet.
                    walletsDialog.show(mainActivity, state.cryptoWallets) {
                        homeViewModel.refreshCoinValue(it)
                    }
                }
                is RewardsViewModel.CoinValueState -> coinDetailDialog.show(
                    context = context!!,
                    quote = state.coinData,
                    historicalData = state.historicalData,
                    wallet = state.wallet,
                    allowWithdraw = mainActivity.isVipActive
                )
                is RewardsViewModel.StickersState -> {
                    // This opens the sell flow. A redeem in this dialog reaches onRedeem in
                    // setupSellHandler, which calls sellItem with the badge view; ItemSoldState
                    // then updates that same view and shows success.
                    patchBadgesDialog.show(context, state.stickers, state.sellPrice)
                }
                is RewardsViewModel.ItemSoldState -> {
                    patchBadgesDialog.updateBadgeAmount(state.view)
                    patchBadgesDialog.showSuccess(context)
                }
                is RewardsViewModel.VideoAdRewardState -> {
                    mainActivity.dismissLoading()

                    val videoAdReward = state.videoAdReward
                    questState.update(Pair(state.videoAdReward.isQuestReadyToComplete, 7))
                    gameBridge.playLevelUp()

                    // The reward field a and the literal "Crystals" fill the string's two format
                    // arguments, in that order.
                    val message = getString(R.string.received_video_key).format(videoAdReward.a, "Crystals")
                    dialogHelper.showInfoDialog(context, R.string.video_ad_success, message)
                }
                is RewardsViewModel.AdsAvailableState -> {
                    // The state can arrive while the fragment is detached. The guard stops the
                    // dialog and requireView calls in that case.
                    if (!isAdded || activity == null) return@Observer

                    val ads = state.ads
                    // Available ads offer a video. Otherwise the limit dialog shows and the video
                    // ad view hides.
                    ads?.let {
                        if (it.getAdsAvailable()) {
                            // Confirming shows the overlay and starts the rewarded ad. The ad
                            // callback registered in onViewCreated closes the overlay in
                            // onAdStarted or onError.
                            dialogHelper.showYesNoDialogByIds(
                                context,
                                R.string.watch_ad,
                                R.string.watch_ad_desc,
                                positive = {
                                    mainActivity.showLoading()
                                    adManager.showRewardedAd()
                                }
                            )
                            gameBridge.playTap()
                        } else {
                            dialogHelper.showInfoDialogByIds(
                                context,
                                R.string.no_more_ads,
                                R.string.no_more_ads_desc
                            )
                            val videoAdContainer = requireView().findViewById<RewardedVideoAdView>(ResourceIds.view_rewarded_video_ad)
                            videoAdContainer.visibility = View.GONE
                        }
                    }
                }
                is RewardsViewModel.BlockchainRewardState -> {
                    // This state answers loadBlockchainRewards, called from the chest button's
                    // confirmation. The quest update happens after navigation here, while the
                    // bury-gold path updates quests without navigating.
                    gameBridge.playStartDig()

                    mainActivity.navigator.showHomeFragment()

                    val fragment = TreasureFragment()
                    val args = Bundle()
                    args.putParcelableArrayList(
                        "arg:treasureReward",
                        state.buryGoldRewards
                    )
                    args.putInt(
                        "arg:chestType",
                        7
                    )
                    fragment.arguments = args

                    replaceFragment(fragment, "treasure")
                    questState.update(Pair(state.isQuestReadyToComplete, 11))
                }
                is RewardsViewModel.PaymentRequiredState -> {
                    dialogHelper.showInfoDialogByIds(context, R.string.not_enough_phm_title, R.string.not_enough_phm_desc)
                    gameBridge.playStartChest()
                }
                is RewardsViewModel.VideoAdLimitState -> {
                    // This hides the video ad view just like the no-more-ads branch, but without
                    // showing a dialog.
                    val videoAdContainer = requireView().findViewById<RewardedVideoAdView>(ResourceIds.view_rewarded_video_ad)
                    videoAdContainer.visibility = View.GONE
                }

                is RewardsViewModel.GamesAvailableState, is RewardsViewModel.PlayerDataState -> {

                }
                is PlayerItemsViewModel.GetPlayerItemsState -> {
                    // Shovel observers are attached only when the player's items (loadItems)
                    // arrive, not in onViewCreated.
                    observeShovel()
                }
                is ErrorState -> {
                    mainActivity.dismissLoading()

                    state.error?.localizedMessage?.let { showToast(it) }
                    state.messageResId?.let { showToast(it) }
                }
                is RewardsViewModel.RequestFailedState -> {
                    mainActivity.dismissLoading()
                    // A fixed English text is shown instead of a string resource.
                    showToast("Service not available")
                }
            }
        })
    }

    /**
     * Without a type the shop gets no arguments bundle at all. With one, it is stored under
     * "shop_item_type". The only call in this file passes no type.
     */
    private fun openShop(selectedType: Int? = null) {
        val fragment = ShopFragment()
        if (selectedType != null) {
            val bundle = Bundle()
            bundle.putInt("shop_item_type", selectedType)
            fragment.arguments = bundle
        }
        replaceFragment(fragment, "shop")
    }

    private fun setupSellHandler() {
        // Assigning the listener replaces any listener the injected dialog held before. Each
        // onViewCreated points it at this fragment again.
        patchBadgesDialog.listener = (
            object : PatchBadgesDialog.RedeemListener {
                override fun onRedeem(tag: String, amount: String, view: PatchBadgeView) {
                    // Loading is shown before validation, so the empty-amount branch must hide it
                    // again. Text that is empty or no whole number an Int holds stops here; the
                    // rest goes straight to the view model.
                    mainActivity.showLoading()

                    // Example: "12" parses and is sent on. "", "abc" and "3000000000" (above Int
                    // range) stop here. "-3" parses, so it goes on too. The original string, not
                    // the parsed Int, is what sellItem receives.
                    if (amount.toIntOrNull() == null) {
                        showToast("Enter an amount to sell.")
                        mainActivity.dismissLoading()
                        return
                    }

                    homeViewModel.sellItem(tag, amount, view)
                }
            })
    }

    /**
     * Every view is looked up through requireView, so this must run while the view exists.
     * onViewCreated calls it once. Several handlers check isNetworkAvailable before navigating and
     * show the connection dialog otherwise.
     */
    private fun setupButtons() {

        with(requireView().findViewById<ScaleButton>(ResourceIds.button_store)) {
            setDrawableClick(R.drawable.button_shop) {
                setOnClick {
                    openShop()
                    gameBridge.playTap()
                    requireView().findViewById<ItemsDrawerView>(ResourceIds.items_drawer).setupSlideListener()
                }
            }
        }

        with(requireView().findViewById<ScaleButton>(ResourceIds.button_sale)) {
            setDrawableClick(R.drawable.button_sale) {
                setOnClick {
                    replaceFragment(SaleFragment(), "sale")
                    gameBridge.playTap()
                    requireView().findViewById<ItemsDrawerView>(ResourceIds.items_drawer).setupSlideListener()
                }
            }
        }

        with(requireView().findViewById<RewardedVideoAdView>(ResourceIds.view_rewarded_video_ad)) {
            // loadAdsAvailability is also called in onViewCreated, and both calls end in the same
            // AdsAvailableState branch. So the watch-ad prompt can also appear when the view is
            // first created.
            setOnVideoAdClickListener {
                if (isNetworkAvailable(context)) {
                    homeViewModel.loadAdsAvailability()
                } else {
                    showInternetError()
                }
            }
        }

        with(requireView().findViewById<TextView>(ResourceIds.button_invite)) {
            disableClick()
            setOnClick {
                if (isNetworkAvailable(context)) {
                    replaceFragment(ReferralFragment(), "referral")
                    gameBridge.playTap()
                } else {
                    showInternetError()
                }
            }
        }

        // The earn button is the only one given the pulseslow animation here. It runs for as long
        // as the view lives, because nothing in this file clears it.
        with(requireView().findViewById<ScaleButton>(ResourceIds.button_earn)) {
            setDrawable(R.drawable.button_earn)
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulseslow))
            setOnClick {
                replaceFragment(EarningFragment(), "earn")
                gameBridge.playTap()
                requireView().findViewById<ItemsDrawerView>(ResourceIds.items_drawer).setupSlideListener()
            }
        }

        with(requireView().findViewById<TextView>(ResourceIds.button_transactions)) {
            disableClick()
            setOnClick {
                replaceFragment(
                    TransactionsFragment(),
                    "transactions"
                )
            }
        }

        // The shake plays on each press. The chest purchase runs only if the dialog is confirmed
        // and the network is available at that moment; BlockchainRewardState then delivers the
        // reward.
        with(requireView().findViewById<ScaleButton>(ResourceIds.button_chest)) {
            disableClick()
            setDrawable(R.drawable.button_chest)
            setOnClick {
                gameBridge.playPressChest()
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))

                dialogHelper.showBuyPhtChestDialog(context, positive = {
                    if (isNetworkAvailable(context)) {
                        mainActivity.showLoading()
                        homeViewModel.loadBlockchainRewards()
                    } else {
                        showInternetError()
                    }
                })
            }
        }

        // These two buttons show the overlay and load without a network check. Their states,
        // WalletsState and StickersState, open the matching dialogs.
        with(requireView().findViewById<TextView>(ResourceIds.button_wallets)) {
            disableClick()
            setOnClick {
                mainActivity.showLoading()
                homeViewModel.loadWallets()
            }
        }

        with(requireView().findViewById<TextView>(ResourceIds.button_collectables)) {
            disableClick()
            setOnClick {
                mainActivity.showLoading()
                homeViewModel.loadStickers()
            }
        }

        with(requireView().findViewById<TextView>(ResourceIds.button_incubator)) {
            disableClick()
            setOnClick {
                // The choice uses canBuryGold at click time. Choosing to bury goes through
                // buryGoldDialog's listener, set in setupBuryGoldListener.
                if (canBuryGold) {
                    buryGoldDialog.showBuryGoldDialog(context, mainActivity.isVipActive)
                } else {
                    buryGoldDialog.showClaimRewardDialog(context)
                }

                gameBridge.playTap()
            }
        }

        with(requireView().findViewById<ScaleButton>(ResourceIds.button_settings)) {
            setOnClick {
                // currentUser!! throws if no Firebase user is signed in when the button is tapped.
                val currentUser = FirebaseAuth.getInstance().currentUser!!
                settingsDialog.show(context, currentUser.uid)
                gameBridge.playTap()
            }
        }

        with(requireView().findViewById<ScaleButton>(ResourceIds.button_games)) {
            setOnClick {
                replaceFragment(ViewMoreGamesFragment(), "phoneum")
                gameBridge.playTap()
            }
        }

        // The drawable and floating animation are chosen from questReady now, and again in every
        // onResume. This startAnimation replaces the pulse that startButtonAnimations put on the
        // same button.
        with(requireView().findViewById<ScaleButton>(ResourceIds.button_quest)) {
            if (!preferences.questReady) {
                requireView().findViewById<ScaleButton>(ResourceIds.button_quest).setDrawable(R.drawable.button_quests_new)
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating_less))
            } else {
                requireView().findViewById<ScaleButton>(ResourceIds.button_quest).setDrawable(R.drawable.quests_complete)
                startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating))
            }

            setOnClick {
                // the red arrow hint is shown only until the quests are opened once
                if (!preferences.firstTimePassed) {
                    with(requireView().findViewById<ImageView>(ResourceIds.image_red_arrow)) {
                        visibility = View.GONE
                        clearAnimation()
                    }
                    // Inside this with block, clearAnimation applies to the quest button itself,
                    // so its floating animation stops on the first open as well.
                    clearAnimation()
                    preferences.firstTimePassed = true
                }

                replaceFragment(QuestsFragment(), "quests")
                gameBridge.playTap()
            }
        }

        with(requireView().findViewById<ScaleButton>(ResourceIds.button_game)) {
            setOnClick {
                gameBridge.playTap()
                requireView().findViewById<ItemsDrawerView>(ResourceIds.items_drawer).setupSlideListener()

                // The counts shown in the dialog are the values at the moment of the click. The
                // two callbacks read the fields again when pressed. For example, with
                // asteroidRemainingCount at 0 the asteroid button shows the info dialog, and at 2
                // it opens AsteroidMinigameFragment.
                dialogHelper.showGamesDialog(
                    context,
                    mainActivity.isVipActive,
                    remainingCount,
                    asteroidRemainingCount,
                    onAsteroidButtonClicked = {
                        if (asteroidRemainingCount <= 0) {
                            dialogHelper.showInfoDialogByIds(
                                context,
                                R.string.no_more_game,
                                R.string.no_more_game_desc
                            )
                        } else {
                            replaceFragment(AsteroidMinigameFragment(), "minigame")
                        }
                    },
                    onPlanetProtectorButtonClicked = {
                        if (remainingCount <= 0) {
                            dialogHelper.showInfoDialogByIds(
                                context,
                                R.string.no_more_game,
                                R.string.no_more_game_desc
                            )
                        } else {
                            startActivity(Intent(context, KotlinInvadersActivity::class.java))
                        }
                    }
                )
            }
        }

    }

    private fun setupDepositButton() {
        // Unlike most buttons, deposit navigates without a network check or a tap sound.
        with(requireView().findViewById<TextView>(ResourceIds.button_deposit)) {
            setOnClick {
                replaceFragment(DepositFragment(), "deposit")
            }
        }
    }

    private fun setupBuryGoldListener() {
        buryGoldDialog.listener = (object : RewardListener {
            // The chosen amount goes to buryGold unchanged. observeBoostState dismisses the
            // overlay shown here once any state comes back.
            override fun onRewardClaimed(amount: Int) {
                mainActivity.showLoading()
                goldBuryViewModel.buryGold(amount)
            }
        })
    }

    /**
     * This runs only while firstTimePassed is false, and it starts the pulse on both the red arrow
     * and the quest button.
     */
    private fun startButtonAnimations() {
        val arrowImage = requireView().findViewById<ImageView>(ResourceIds.image_red_arrow)
        val arrowAnimation = AnimationUtils.loadAnimation(context, R.anim.pulseslow)
        arrowImage.startAnimation(arrowAnimation)

        val questLayout: ScaleButton = requireView().findViewById(ResourceIds.button_quest)
        val questAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse)
        questLayout.startAnimation(questAnimation)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The rewarded ad is tied to this fragment's lifecycle: it is loaded in onViewCreated,
        // paused and resumed here, and destroyed with the fragment.
        adManager.destroyRewardedAd(activity)
    }

    override fun onPause() {
        super.onPause()
        adManager.pauseRewardedAd(activity)
    }

    override fun onResume() {
        super.onResume()
        adManager.resumeRewardedAd(activity)
        // questReady is read again on every resume, so the quest drawable and animation follow the
        // preference's current value.
        if (!preferences.questReady) {
            requireView().findViewById<ScaleButton>(ResourceIds.button_quest).setDrawable(R.drawable.button_quests_new)
            requireView().findViewById<ScaleButton>(ResourceIds.button_quest).startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating_less))
        } else {
            requireView().findViewById<ScaleButton>(ResourceIds.button_quest).setDrawable(R.drawable.quests_complete)
            requireView().findViewById<ScaleButton>(ResourceIds.button_quest).startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating))
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered on the application context in onStart and removed from the
        // same context in onStop. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the two calls must stay paired.
        mainActivity.applicationContext.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onStop() {
        super.onStop()
        mainActivity.applicationContext.unregisterReceiver(connectivityReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(ResourceIds.main_container).setDrawable(R.drawable.background_home)

        if (!preferences.firstTimePassed) {
            startButtonAnimations()
        } else {
            requireView().findViewById<ImageView>(ResourceIds.image_red_arrow).visibility = View.GONE
        }

        // Null counts are skipped. Each non-null count is passed to the video ad view.
        adsRemainingObservers.observeRemaining(this, Observer {
            if (it != null) {
                requireView().findViewById<RewardedVideoAdView>(ResourceIds.view_rewarded_video_ad).updateRemaining(it)
            }
        })

        gameObservers.observeRemaining(this, Observer {
            if (it != null) {
                remainingCount = it
            }
        })

        gameObservers.observeAsteroidRemaining(this, Observer {
            if (it != null) {
                asteroidRemainingCount = it
            }
        })

        saleTimer.observe(this, Observer {
            it ?: return@Observer
            // A non-zero sale time shows the sale button. Zero leaves its visibility unchanged;
            // this observer never hides it.
            if (it != 0L) {
                requireView().findViewById<ScaleButton>(ResourceIds.button_sale).visibility = View.VISIBLE
            }
        })

        emailObserver.observe(this, Observer {
            it ?: return@Observer

            // Only an empty email opens the email entry screen. A null value is ignored by the
            // line above.
            if (it.isEmpty()) {
                replaceFragment(EmailEntryFragment(), "email_enter")
            }
        })

        referralFlag.observe(this, Observer { flag ->
            flag ?: homeViewModel.claimReward()
            if (flag == true) replaceFragment(ReferralCodeFragment(), "referralCode")
        })

        // Buttons, handlers and the two state observers are set up before the loads further down,
        // so their results find observers already attached.
        setupButtons()
        setupSellHandler()
        observeRewards()
        observeBoostState()

        setupBuryGoldListener()
        setupDepositButton()

        // a launch intent may ask to open a given screen right away
        val intent = mainActivity.intent
        val extras = intent.extras
        // "shop" opens after a 500 ms delay and "quests" opens at once. Any other value, or no
        // extra at all, changes nothing.
        if (extras != null && intent.hasExtra("screen_id")) {
            when (intent.getStringExtra("screen_id")) {
                "shop" -> runDelayed(500) {
                    replaceFragment(ShopFragment(), "shop")
                }
                "quests" -> replaceFragment(QuestsFragment(), "quests")
            }
        }

        // onAdStarted closes the overlay that the watch-ad confirmation showed. onRewarded shows
        // it again and requests player data. onError closes it and shows the ad error dialog.
        adManager.loadRewardedAd(activity, object : UnityRewardedCallback {
            override fun onAdStarted() {
                mainActivity.dismissLoading()
            }

            override fun onRewarded() {
                mainActivity.showLoading()
                homeViewModel.loadPlayerData()
            }

            override fun onError(message: String?) {
                mainActivity.dismissLoading()
                dialogHelper.showInfoDialogByIds(
                    context,
                    R.string.error,
                    R.string.ad_load_error
                )
            }
        })

        // These four requests start the screen's data. Ads availability can open the watch-ad
        // prompt, and loadItems leads to GetPlayerItemsState, which attaches the shovel observers.
        homeViewModel.loadAdsAvailability()
        homeViewModel.loadGamesAvailability()
        homeViewModel.loadVideoAdReward()
        homeViewModel.loadItems()

        // Each navigation event is a fragment paired with its tag. For "treasure" it first calls
        // showHomeFragment, the same order the direct treasure paths use.
        navigator.observe(this, Observer {
            val fragment = it.first
            val tag = it.second
            if (tag == "treasure") {
                mainActivity.navigator.showHomeFragment()
            }
            replaceFragment(fragment, tag)
        })
    }
}
