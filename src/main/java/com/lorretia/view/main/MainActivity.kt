/*
 * Builds the main screen: it plays the main audio, loads the player into the header, shows the
 * home fragment, and then drives the header and dialogs from shared observable state. Most objects
 * are injected through Koin, and a few come from a "mainScope" scope that the activity creates and
 * closes in onDestroy. Observers set up in onCreate handle maintenance, versions, level, gold,
 * Phm, quests, VIP and deposits, and two view-model state streams show results as dialogs and
 * toasts. Other screens call its public helpers (loading dialog, level views, bury-gold timer) and
 * flags, and every view lookup goes through findViewCached.
 */
package com.lorretia.view.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import com.lorretia.R
import com.lorretia.audio.MainAudioPlayer
import com.lorretia.countdown.CountdownHolder
import com.lorretia.core.helper.UserExperienceTable
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.platform.customview.LoadingDialogHelper
import com.lorretia.core.platform.customview.BoostView
import com.lorretia.core.platform.customview.NotificationView
import com.lorretia.livedata.FragmentLiveData
import com.lorretia.livedata.global.GlobalDvFlagLiveData
import com.lorretia.livedata.global.GlobalMcpFlagLiveData
import com.lorretia.livedata.global.GlobalVcpnTextLiveData
import com.lorretia.livedata.global.GlobalVcpTextLiveData
import com.lorretia.quests.QuestStateObserver
import com.lorretia.livedata.auth.PlayerVeLongLiveData
import com.lorretia.livedata.auth.PlayerFlagLiveData
import com.lorretia.experience.ExperienceObservers
import com.lorretia.experience.LevelObserver
import com.lorretia.shovel.ShovelObserverHolder
import com.lorretia.player.stats.PlayerGoldObserver
import com.lorretia.player.amounts.PlayerAmountHolder
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.didRate
import com.lorretia.prefs.questReady
import com.lorretia.state.ErrorState
import com.lorretia.deposit.DepositFragment
import com.lorretia.home.HomeFragment
import com.lorretia.moregames.ViewMoreGamesFragment
import com.lorretia.profile.ProfileDialog
import com.lorretia.profile.GoldBuryViewModel
import com.lorretia.shop.ShopFragment
import com.lorretia.vip.VipFragment
import com.lorretia.service.terminate.OnTerminateService
import com.google.firebase.auth.FirebaseAuth

import io.phoneum.kit.customview.ScaleButton

import app.ext.fadeOut
import app.ext.gone
import app.ext.isNetworkAvailable
import app.ext.invisible
import app.ext.setOnClick as onClick
import app.ext.fadeIn as reveal
import app.ext.roundTo2 as round
import app.ext.setBackgroundRes as setDrawable
import app.ext.runDelayed
import app.ext.visible

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

/**
 * Host activity for the main game screen; fragments are swapped into R.id.container through the
 * navigator, and the header views above it belong to this activity.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Last level reported by levelState; 0 means none has arrived yet, and while it is 0,
     * onLevelUpdated does not fetch level stats.
     */
    private var currentLevel = 0
    /**
     * Set the first time the running bury-gold countdown binds its shake click, so later ticks do
     * not bind it again.
     */
    private var boostShown = false
    var isVipActive = false
    /**
     * When true, a back press with fragments on the stack asks for confirmation first; confirming
     * sets it back to false.
     */
    private var gameStarted: Boolean = false
    /**
     * Set to true when the Phm header is tapped and blocks further taps; this class never clears
     * it, but it is public so other code can.
     */
    var isPhmPending = false
    /**
     * Same guard for the gold header and the shop screen.
     */
    var isShopPending = false
    /**
     * Written by DepositStateObserver to mirror the latest deposit availability.
     */
    private var depositAvailable = false

    // Cache of views looked up by id
    private val viewCache = HashMap<Int, View?>()

    private lateinit var homeFragment: HomeFragment

    private val firebaseAuth: FirebaseAuth by inject()
    /**
     * Gets or creates the Koin scope with id "mainScope"; the fields below that call
     * koinScope.get() resolve from it, and onDestroy closes it.
     */
    private val koinScope = getKoin().getOrCreateScope("mainScope", named("scope:main"))
    private val shovelObserverHolder: ShovelObserverHolder = koinScope.get()
    private val mainViewModel: MainViewModel by viewModel()
    private val goldBuryViewModel: GoldBuryViewModel by viewModel()
    private val preferences: AppPreferences by inject()
    private val levelCalculator: UserExperienceTable by inject()
    private val dialogHelper: DialogHelper by inject()
    private val countdownHolder: CountdownHolder by inject()
    val audioPlayer: MainAudioPlayer = koinScope.get()
    private val loadingDialogHelper: LoadingDialogHelper by inject()
    private val profileDialog: ProfileDialog by inject()
    val navigator: FragmentLiveData = koinScope.get()
    private val questState: QuestStateObserver = koinScope.get()
    private val vipState: PlayerFlagLiveData by inject()
    private val vipExpiry: PlayerVeLongLiveData by inject()
    private val levelState: LevelObserver by inject()
    private val maintenanceState: GlobalMcpFlagLiveData by inject()
    private val versionState: GlobalVcpTextLiveData by inject()
    private val minimumVersionState: GlobalVcpnTextLiveData by inject()
    private val phmState: PlayerAmountHolder by inject()
    private val goldState: PlayerGoldObserver by inject()
    private val experienceState: ExperienceObservers by inject()
    private val depositState: GlobalDvFlagLiveData by inject()

    /**
     * This starting value is far in the past, so the first back press at the root always falls
     * outside the two-second window and only shows the exit toast.
     */
    private var lastBackPressTime = 100L
    /**
     * Gates the experience and gold observers; no code in this class sets it to false.
     */
    private var levelUpdatesEnabled = true
    /**
     * When false, onBackPressed ignores the key completely, including the exit logic.
     */
    var backPressEnabled = true

    companion object {
        /**
         * With a null context an intent is still built, but the safe call means nothing is
         * started.
         */
        fun start(context: Context?) {
            val starter = Intent(context, MainActivity::class.java)
            context?.startActivity(starter)
        }

        fun startWithExtras(context: Context?, extras: Bundle) {
            val starter = Intent(context, MainActivity::class.java)
            starter.putExtras(extras)
            context?.startActivity(starter)
        }
    }

    /**
     * Layout must be set before any findViewCached call, because the cache stores whatever
     * findViewById returns at the time of the call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        audioPlayer.playMain()

        // The profile click is bound inside the callback so the dialog receives the fetched user;
        // until the callback runs, tapping the image does nothing.
        mainViewModel.fetchPlayer { user ->
            val phmAmount = user?.w?.pht?.a
            setPhmText(phmAmount)
            val gold = user?.w?.g?.a
            setGoldText(gold)
            (findViewCached(R.id.profile_image_view) as ImageView).onClick {
                audioPlayer.playTap()
                profileDialog.show(this, user)
            }
        }
        setupClickListeners()
        val fragment = HomeFragment()
        homeFragment = fragment
        // The home fragment is added without a back stack entry, so at the root
        // backStackEntryCount is 0 and onBackPressed uses its exit logic.
        showHomeFragment(fragment)
        startService(Intent(baseContext, OnTerminateService::class.java))

        // While maintenance is on, the dialog cannot be cancelled, and its only action finishes
        // the activity.
        maintenanceState.observe(this, Observer { isMaintenanceEnabled ->
            if (isMaintenanceEnabled)
                dialogHelper.showInfoDialogByIds(
                    this,
                    R.string.under_maintenance,
                    R.string.under_maintenance_desc,
                    cancelable = false,
                    positive = { finish() }
                )
        })

        // Only caches the level for the comparison in onLevelUpdated; null values are ignored.
        levelState.observe(this, Observer {
            it?.let { currentLevel = it }
        })

        // Each total experience value redraws the level bar and level texts.
        experienceState.observeTotal(this, Observer {
            if (levelUpdatesEnabled) onLevelUpdated(it)
        })

        goldState.observe(this, Observer {
            if (levelUpdatesEnabled) setGoldText(it)
        })

        phmState.observeAmount(this, Observer {
            it?.let { setPhmText(it) }
        })

        // Only when the version text differs from this build's string does it go on to check the
        // minimum version.
        versionState.observe(this, Observer { version ->
            if (version != "1.3.3")
                // The update dialog cannot be cancelled. Its only action opens the link and
                // finishes this activity.
                // It shows only when the minimum version is above this build.
                minimumVersionState.observe(this, Observer { minimumVersion ->
                    if (isAboveBuild(minimumVersion, "1.3.3"))
                        dialogHelper.showInfoDialogByIds(
                            this,
                            R.string.update_available,
                            R.string.update_required,
                            R.string.update_now,
                            false,
                            {
                                val uris = Uri.parse("http://bit.ly/2BbQva9")
                                val intents = Intent(Intent.ACTION_VIEW, uris)
                                startActivity(intents)
                                finish()
                            }
                        )
                })
        })

        // A named observer class is used here so the deposit button can be rebound each time
        // availability changes.
        depositState.observe(this, DepositStateObserver(this))

        // The pair holds a completion flag and a count; on completion the count is shown on the
        // notification view.
        questState.observe(this, Observer<Pair<Boolean, Int>> {
            val isCompleted = it.first
            val count = it.second
            if (isCompleted) (findViewCached(R.id.view_notification) as NotificationView).showNotification(count)
            if (isCompleted) {
                (findViewCached(R.id.view_notification) as NotificationView).showNotification(count)
                // Marks the quest button as complete with a new drawable and a floating animation,
                // and persists questReady so the state is kept in preferences.
                val button = findViewCached(R.id.button_quest) as ScaleButton
                button.setDrawable(R.drawable.quests_complete)
                (findViewCached(R.id.button_quest) as ScaleButton)
                    .startAnimation(AnimationUtils.loadAnimation(button.context, R.anim.floating))
                preferences.questReady = true
            }
        })

        // Null is ignored; both branches reveal the VIP button and send taps to VipFragment, and
        // only the VIP branch also watches the expiry time.
        vipState.observe(this, Observer { isVip ->
            if (isVip != null) {
                isVipActive = isVip
                if (isVipActive) {
                    val vipButton = findViewCached(R.id.button_getvip) as TextView
                    vipButton.reveal()
                    // Forces the button to VISIBLE 300 ms after the fade-in starts, so it stays
                    // shown whatever state the animation leaves it in.
                    runDelayed(300L) {
                        (findViewCached(R.id.button_getvip) as TextView).visibility = View.VISIBLE
                    }
                    vipButton.onClick {
                        navigator.update(Pair(VipFragment(), "vip"))
                        audioPlayer.playTap()
                    }
                    vipExpiry.observe(this, Observer { time ->
                        if (time != null) {
                            // Expiry is the stored time plus 365 days plus 3000 ms; for a stored
                            // time T that is T + 31,536,003,000 ms, and it is compared with server
                            // time instead of the device clock.
                            val vipExpiryTime = time + TimeUnit.DAYS.toMillis(365).plus(3000)
                            mainViewModel.fetchServerTime { now ->
                                if (now > vipExpiryTime) {
                                    // Once server time passes that point, it calls
                                    // claimVideoReward and shows the VIP-expired dialog.
                                    mainViewModel.claimVideoReward()
                                    dialogHelper.showInfoDialogByIds(this, R.string.vip_expired, R.string.vip_expired_desc)
                                }
                            }
                        }
                    })
                } else {
                    val vipButton = findViewCached(R.id.button_getvip) as TextView
                    vipButton.reveal()
                    runDelayed(300L) {
                        (findViewCached(R.id.button_getvip) as TextView).visibility = View.VISIBLE
                    }
                    vipButton.onClick {
                        navigator.update(Pair(VipFragment(), "vip"))
                        audioPlayer.playTap()
                    }
                }
            }
        })

        // Registered last, after the views and listeners they update are in place.
        observeBuryEvents()
        observeGoldEvents()
    }

    /**
     * Pairs with resumeMain in onResume, so main audio plays only while the activity is in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        audioPlayer.pauseMain()
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        // Does not call super, so nothing is saved here
    }

    /**
     * At the root, two presses within 2000 ms end the activity and the process; for example,
     * presses at t = 5000 and t = 6500 exit, but a second press at t = 7200 only shows the toast
     * again and resets the window.
     */
    override fun onBackPressed() {
        if (backPressEnabled) {
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount == 0) {
                val now = System.currentTimeMillis()
                if (now - lastBackPressTime <= TimeUnit.SECONDS.toMillis(2)) {
                    super.onBackPressed()
                    finish()
                    exitProcess(0)
                } else {
                    lastBackPressTime = System.currentTimeMillis()
                    Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show()
                }
            } else {
                // With fragments stacked and a game running, the pop waits for the user to
                // confirm; confirming also clears gameStarted and plays the abandon sound.
                if (gameStarted) {
                    dialogHelper.showYesNoDialogByIds(this, R.string.started_game, R.string.started_game_confirm, positive = {
                        supportFragmentManager.popBackStack()
                        gameStarted = false
                        audioPlayer.playQuestAbandon()
                    })
                } else fragmentManager.popBackStack()
            }
        }
    }

    /**
     * Clears and dismisses the loading dialog, signs out when the current user has no uid, stops
     * the shared countdown and closes the main scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadingDialogHelper.clearDialog()
        dismissLoading()
        val firebaseUser = firebaseAuth.currentUser
        if (firebaseUser?.uid.isNullOrEmpty()) {
            FirebaseAuth.getInstance().signOut()
        }
        countdownHolder.cancel()
        // Any exception from looking up or closing the scope is ignored, so onDestroy always
        // finishes.
        try {
            getKoin().getScope("mainScope").close()
        } catch (e: Exception) {
        }
    }

    /**
     * Hides any loading dialog left from before the pause, resumes audio and lets the view model
     * continue a billing flow with this activity.
     */
    override fun onResume() {
        super.onResume()
        dismissLoading()
        audioPlayer.resumeMain()
        mainViewModel.showBillingFlow(this)
    }

    /**
     * A time of 0 means no timer and returns at once; otherwise the countdown starts from server
     * time, and its callback switches the boost between counting down and claimable.
     */
    fun startBuryGoldTimer(time: Long) {
        if (time == 0L) return
        mainViewModel.fetchServerTime {
            with(findViewCached(R.id.boost_bury_gold) as BoostView) {
                visibility = View.VISIBLE
                stopPulse()
                // While active, each tick updates the text; the shake click is bound only on the
                // first active tick because of boostShown.
                countdownHolder.countdown.start(it, time) { isActive, text ->
                    if (isActive) {
                        this.text = text
                        if (boostShown) return@start
                        onClick {
                            startAnimation(
                                AnimationUtils.loadAnimation(context, R.anim.shakeonce)
                            )
                            audioPlayer.playTap()
                        }
                        boostShown = true
                    } else {
                        // Once the countdown ends, the boost pulses and reads "claim"; a tap shows
                        // loading and requests the treasure reward, whose result arrives through
                        // observeBuryEvents.
                        this.text = getString(R.string.claim)
                        startPulse()
                        onClick {
                            showLoading()
                            mainViewModel.fetchTreasureReward()
                        }
                        setOnLongClickListener(null)
                        // Tells the shared shovel observer that the bury state is no longer
                        // active.
                        shovelObserverHolder.shovelObserver.updateState(false)
                    }
                }
            }
        }
    }

    /**
     * Each header tap opens its screen once and then stays blocked until the pending flag is
     * cleared from outside.
     */
    private fun setupClickListeners() {
        with(findViewCached(R.id.layout_gold) as LinearLayout) {
            onClick {
                if (!isShopPending) {
                    startAnimation(AnimationUtils.loadAnimation(context, R.anim.shakeonce))
                    audioPlayer.playTap()
                    navigator.update(Pair(ShopFragment(), "shop"))
                    isShopPending = true
                }
            }
        }

        with(findViewCached(R.id.layout_phm) as LinearLayout) {
            onClick {
                if (!isPhmPending) {
                    audioPlayer.playTap()
                    startAnimation(AnimationUtils.loadAnimation(context, R.anim.shakeonce))
                    // Without a network it shows an info dialog that cannot be cancelled, and
                    // isPhmPending is still set to true below.
                    if (isNetworkAvailable(context)) {
                        startAnimation(AnimationUtils.loadAnimation(context, R.anim.shakeonce))
                        audioPlayer.playTap()
                        navigator.update(Pair(ViewMoreGamesFragment(), "phoneum"))
                    } else {
                        dialogHelper.showInfoDialogByIds(
                            context,
                            R.string.internet_connection_required,
                            R.string.internet_connection_required_desc,
                            cancelable = false,
                            positive = {}
                        )
                    }
                    isPhmPending = true
                }
            }
        }
    }

    /**
     * Posts to the UI thread so callers in background callbacks can use it directly;
     * dismissLoading below does the same.
     */
    fun showLoading() {
        runOnUiThread {
            loadingDialogHelper.show(this@MainActivity)
        }
    }

    fun dismissLoading() {
        runOnUiThread {
            loadingDialogHelper.dismiss(this@MainActivity)
        }
    }

    /**
     * Opens the installed app by its launch intent, or falls back to the package's store page when
     * the app has no launch intent.
     */
    fun openApp(packageName: String) {
        val manager = packageManager
        val appLaunchIntent = manager?.getLaunchIntentForPackage(packageName)
        appLaunchIntent?.addCategory(Intent.CATEGORY_LAUNCHER)
        if (appLaunchIntent != null) startActivity(appLaunchIntent) else {
            val playUrl = "https://play.google.com/store/apps/details?id=$packageName"
            val uris = Uri.parse(playUrl)
            val intent = Intent(Intent.ACTION_VIEW, uris)
            startActivity(intent)
        }
    }

    /**
     * For exp 1500 with minProgress 1000 and maxProgress 2000, the bar gets max 2000 and progress
     * 500, and the text is formatted with 500 and 2000; a null exp returns early.
     */
    private fun onLevelUpdated(exp: Long?) {
        val levelDetails = exp?.let { levelCalculator.getLevelInfo(it) } ?: return
        val startExp = levelDetails.minProgress
        val countToNextLevel = levelDetails.maxProgress
        with(findViewCached(R.id.level_progress_bar) as ProgressBar) {
            max = countToNextLevel
            progress = (exp - startExp).toInt()
        }
        val experienceText = getString(R.string.experience_text)
        with(findViewCached(R.id.level_count_text_view) as TextView) {
            text = experienceText.format(exp - startExp, countToNextLevel)
        }
        with(findViewCached(R.id.level_text_view) as TextView) {
            val level = levelDetails.level
            text = level.toString()
            // A level above the cached one, once one is known, fetches level stats; the cached
            // value itself is updated only by levelState.
            if (currentLevel != 0 && level > currentLevel) {
                mainViewModel.fetchLevelStats()
            }
        }
    }

    /**
     * Every non-null state first dismisses loading; not enough gold shows a dialog with the
     * state's message and plays the reject sound, and errors show as a long toast.
     */
    private fun observeGoldEvents() {
        goldBuryViewModel.state.observe(this, Observer { state ->
            if (state != null) {
                dismissLoading()
                when (state) {
                    is GoldBuryViewModel.NotEnoughGoldResult -> {
                        dialogHelper.showInfoDialogByIds(
                            this,
                            R.string.not_enough_gold,
                            state.messageId
                        )
                        audioPlayer.playReject()
                    }
                    is ErrorState -> {
                        Toast.makeText(this, state.error?.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Handles the main view model's results: reward, not available, too early, level up and error.
     */
    private fun observeBuryEvents() {
        mainViewModel.state.observe(this, Observer { state ->
            if (state != null) {
                when (state) {
                    is MainViewModel.GetBuryGoldRewardState -> {
                        shovelObserverHolder.shovelObserver.apply {
                            // Passes the rewards to the shared shovel observer, then updates the
                            // quest state with the ready flag and a fixed count of 5.
                            updateBuryGold(state.buryGoldRewards)
                        }
                        questState.update(Pair(state.isQuestReadyToComplete, 5))
                    }
                    is MainViewModel.NotAvailableState -> {
                        dismissLoading()
                        dialogHelper.showInfoDialogByIds(
                            this,
                            R.string.get_bury_gold_reward_active,
                            R.string.get_bury_gold_reward_active_desc
                        )
                    }
                    is MainViewModel.TimeoutState -> {
                        dismissLoading()
                        dialogHelper.showInfoDialogByIds(
                            this,
                            R.string.error,
                            R.string.get_bury_gold_reward_too_early
                        )
                    }
                    is MainViewModel.LevelUpState -> {
                        val level = state.onLevelUp.l
                        // Only levels 3 and 10 claim a level reward; every level-up plays the
                        // sound and shows the dialog.
                        if (level == 3 || level == 10)
                            mainViewModel.claimLevelReward(state.onLevelUp.l)

                        audioPlayer.playLevelUp()

                        val message = getString(R.string.level_up_info).format(
                            state.onLevelUp.g,
                            state.onLevelUp.pht
                        )
                        dialogHelper.showLevelDialog(
                            this,
                            R.string.level_up,
                            message,
                            cancelable = false,
                            positive = {
                                runDelayed(5000L) {
                                    // Five seconds after the level dialog is confirmed, the rate
                                    // prompt appears unless already answered; the positive and
                                    // negative actions set didRate, and the neutral action leaves
                                    // it unset, so the prompt can return on a later level-up.
                                    if (!preferences.didRate) {
                                        dialogHelper.showRateDialog(
                                            this,
                                            R.string.rate_us,
                                            "Enjoying Crypto Planet?",
                                            cancelable = false,
                                            positive = {
                                                val uri =
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.lorretia")
                                                val openUrlIntent = Intent(Intent.ACTION_VIEW, uri)
                                                startActivity(openUrlIntent)
                                                preferences.didRate = true
                                            },
                                            negative = { preferences.didRate = true },
                                            neutral = {}
                                        )
                                    }
                                }
                            })
                    }
                    is ErrorState -> {
                        // An error can carry both a throwable and a resource id, and each one that
                        // is present gets its own toast.
                        state.error?.localizedMessage?.let {
                            Toast.makeText(
                                this,
                                it,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        state.messageResId?.let {
                            Toast.makeText(
                                this,
                                it,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Replaces the container with the fragment tagged "home" without adding a back stack entry;
     * the listener hides the level views whenever the stack becomes empty.
     */
    private fun showHomeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment, "home").commit()
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                with(supportFragmentManager) {
                    if (backStackEntryCount == 0) {
                        hideLevelViews()
                    }
                }
            }
        })
    }

    /**
     * Shows level, progress and profile, and makes boost, count and balances invisible so they
     * keep their layout space.
     */
    fun showLevelViews() {
        (findViewCached(R.id.level_progress_bar) as ProgressBar).visible(true)
        (findViewCached(R.id.profile_image_view) as ImageView).visible(true)
        (findViewCached(R.id.level_text_view) as TextView).visible(true)
        (findViewCached(R.id.boost_bury_gold) as BoostView).invisible()
        (findViewCached(R.id.level_count_text_view) as TextView).invisible()
        (findViewCached(R.id.layout_gold) as LinearLayout).invisible()
        (findViewCached(R.id.layout_phm) as LinearLayout).invisible()
    }

    /**
     * Fades out the level views and makes boost, count and balances gone; it runs whenever the
     * back stack empties.
     */
    fun hideLevelViews() {
        (findViewCached(R.id.level_progress_bar) as ProgressBar).fadeOut()
        (findViewCached(R.id.profile_image_view) as ImageView).fadeOut()
        (findViewCached(R.id.level_text_view) as TextView).fadeOut()
        (findViewCached(R.id.boost_bury_gold) as BoostView).gone()
        (findViewCached(R.id.level_count_text_view) as TextView).gone()
        (findViewCached(R.id.layout_gold) as LinearLayout).gone()
        (findViewCached(R.id.layout_phm) as LinearLayout).gone()
    }

    /**
     * The amount is rounded through the imported roundTo2 extension before it is shown.
     */
    private fun setPhmText(amount: Double?) {
        (findViewCached(R.id.phm_text_view) as TextView).text = amount?.round().toString()
    }

    /**
     * A null amount sets null text on the view.
     */
    private fun setGoldText(gold: Int?) {
        (findViewCached(R.id.gold_text_view) as TextView).text = gold?.toString()
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10.0" is above "1.3.3". A missing
     * part counts as 0, and a null version is above no build.
     */
    private fun isAboveBuild(version: String?, build: String): Boolean {
        // Any part of version that is not a number counts as 0; build parts must be numbers, or
        // toInt throws.
        val parts = version?.split(".")?.map { it.toIntOrNull() ?: 0 } ?: return false
        val own = build.split(".").map { it.toInt() }
        // For "1.4" against "1.3.3": index 0 gives a difference of 0, index 1 gives 4 - 3 = 1, so
        // the result is true; equal versions end the loop and return false.
        for (i in 0 until maxOf(parts.size, own.size)) {
            val diff = parts.getOrElse(i) { 0 } - own.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    /**
     * A null result is stored but gives no benefit, because ?: repeats the lookup; callers cast
     * the result, so each id must exist in the current layout.
     */
    fun findViewCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id).also { view ->
            viewCache[id] = view
        }
    }

    // Shows the deposit button; its click depends on whether deposits are available
    private class DepositStateObserver(private val activity: MainActivity) : Observer<Boolean> {
        /**
         * Both branches reveal the button and replace its click: when unavailable, a tap shows an
         * info dialog, and when available, a tap opens DepositFragment through the navigator.
         */
        override fun onChanged(isAvailable: Boolean) {
            if (!isAvailable) {
                activity.depositAvailable = false
                with(activity.findViewCached(R.id.button_deposit) as TextView) {
                    reveal()
                    onClick {
                        activity.audioPlayer.playTap()
                        activity.dialogHelper.showInfoDialogByIds(
                            context,
                            R.string.no_deposits,
                            R.string.no_deposits_desc
                        )
                    }
                }
            } else {
                activity.depositAvailable = true
                with(activity.findViewCached(R.id.button_deposit) as TextView) {
                    reveal()
                    onClick {
                        activity.audioPlayer.playTap()
                        activity.navigator.update(
                            Pair(
                                DepositFragment(),
                                "deposit"
                            )
                        )
                    }
                }
            }
        }
    }
}
