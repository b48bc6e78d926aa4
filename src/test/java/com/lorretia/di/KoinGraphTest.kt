/*
 * Checks the Koin graph the application builds at start-up by resolving each listed type from the
 * root scope, a main scope and a wallets scope, and reports every type that fails. A second test
 * follows the launch path from SplashActivity to MainActivity against seeded data and expects
 * HomeFragment to be the only visible fragment. The lists have to be kept in step with what the
 * screens inject: a listed type that cannot be resolved fails the test, but a type left off the
 * lists is never checked.
 */
package com.lorretia.di

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.lorretia.AppTest
import com.lorretia.PhoneumApp
import com.lorretia.audio.*
import com.lorretia.audio.tap.TapAudio
import com.lorretia.coindetail.CoinDetailDialog
import com.lorretia.convert.ConvertDialog
import com.lorretia.core.helper.PermissionHelper
import com.lorretia.core.helper.UserExperienceTable
import com.lorretia.core.helper.ViewMessenger
import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.dialog.BuryGoldDialog
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.lorretia.core.platform.customview.LoadingDialogHelper
import com.lorretia.countdown.CountdownHolder
import com.lorretia.deposit.DepositRepository
import com.lorretia.e.h.referral.ReferralCodeObserver
import com.lorretia.e.h.referral.ReferralCountObserver
import com.lorretia.e.h.referral.ReferralFlagObserver
import com.lorretia.e.h.referral.observers.ReferralObservers
import com.lorretia.e.h.stats.LongStatObserver
import com.lorretia.e.h.stats.QuestProgressObserver
import com.lorretia.earning.EarningRepository
import com.lorretia.email.verify.EmailSender
import com.lorretia.experience.ExperienceObservers
import com.lorretia.experience.LevelObserver
import com.lorretia.home.HomeFragment
import com.lorretia.home.RewardsViewModel
import com.lorretia.livedata.FragmentLiveData
import com.lorretia.livedata.ItemListLiveData
import com.lorretia.livedata.ShopSectionsLiveData
import com.lorretia.livedata.StringLiveData
import com.lorretia.livedata.auth.*
import com.lorretia.livedata.badges.BadgeObservers
import com.lorretia.livedata.global.*
import com.lorretia.minigame.asteroid.VideoAdRewardViewModel
import com.lorretia.observers.ads.AdsRemainingObservers
import com.lorretia.observers.game.GameObservers
import com.lorretia.observers.rates.RateObservers
import com.lorretia.patch.badges.PatchBadgesDialog
import com.lorretia.patch.badges.TreasureRewardLoader
import com.lorretia.player.amounts.PlayerAmountHolder
import com.lorretia.player.stats.PlayerGoldObserver
import com.lorretia.prefs.AppPreferences
import com.lorretia.profile.GoldBuryViewModel
import com.lorretia.profile.ProfileDialog
import com.lorretia.quest.action.QuestViewModel
import com.lorretia.quest.details.QuestController
import com.lorretia.quests.QuestStateObserver
import com.lorretia.quests.QuestsObserver
import com.lorretia.quests.ui.QuestsViewModel
import com.lorretia.referral.ReferralCodeViewModel
import com.lorretia.referral.ReferralViewModel
import com.lorretia.sale.SaleViewModel
import com.lorretia.settings.SettingsDialog
import com.lorretia.shop.ShopPresenter
import com.lorretia.shovel.ShovelObserverHolder
import com.lorretia.state.auth.AuthViewModel
import com.lorretia.state.wallet.WithdrawDialog
import com.lorretia.trade.TradeController
import com.lorretia.trade2.TradeService
import com.lorretia.trades.TradeEventsObserver
import com.lorretia.trades.TradesObserver
import com.lorretia.username.UsernameService
import com.lorretia.view.kotlininvaders.VideoAdViewModel
import com.lorretia.view.main.MainActivity
import com.lorretia.view.main.MainViewModel
import com.lorretia.view.splash.SplashActivity
import com.lorretia.view.splash.SplashViewModel
import com.lorretia.vip.VipViewModel
import com.lorretia.wallets.WalletsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/** The types the app's screens inject (inject/get/viewModel/getKoin), by the scope they take them from. */
private val ROOT = listOf(
    Context::class, FirebaseAuth::class, AppPreferences::class, DialogHelper::class, AdManager::class,
    PermissionHelper::class, UserExperienceTable::class, ViewMessenger::class, ShopDialogs::class, BuryGoldDialog::class,
    TreasureRewardLoader::class, LoadingDialogHelper::class, SettingsDialog::class, ProfileDialog::class,
    ChestAudio::class, CountdownHolder::class, RateObservers::class, PlayerTransactionsLiveData::class,
    QuestProgressObserver::class, PlayerVeLongLiveData::class, ReferralFlagObserver::class, GlobalSdTimeLiveData::class,
    GlobalSdInfoLiveData::class, AdsRemainingObservers::class, GameObservers::class, PlayerEmailLiveData::class,
    TradesObserver::class, TradeEventsObserver::class, QuestsObserver::class, ShopSectionsLiveData::class,
    PlayerStateLiveData::class, GlobalCrPowerLiveData::class, BadgeObservers::class, LongStatObserver::class,
    ReferralCountObserver::class, ReferralCodeObserver::class, ReferralObservers::class, PlayerFlagLiveData::class,
    LevelObserver::class, GlobalMcpFlagLiveData::class, GlobalVcpTextLiveData::class, GlobalVcpnTextLiveData::class,
    GlobalDvFlagLiveData::class, PlayerAmountHolder::class, PlayerGoldObserver::class, ExperienceObservers::class,
    // view models
    EarningRepository::class, UsernameService::class, QuestController::class, QuestViewModel::class, VipViewModel::class,
    TradeService::class, RewardsViewModel::class, GoldBuryViewModel::class, EmailSender::class, TradeController::class,
    QuestsViewModel::class, ShopPresenter::class, VideoAdViewModel::class, SplashViewModel::class, AuthViewModel::class,
    ReferralCodeViewModel::class, ReferralViewModel::class, DepositRepository::class, SaleViewModel::class,
    VideoAdRewardViewModel::class, MainViewModel::class
)
/**
 * Types resolved from the scope instance created for scope:main.
 */
private val MAIN = listOf(
    MainAudioPlayer::class, TapAudio::class, HomeAudioPlayer::class,
    AudioCoordinator::class, TapAudioController::class, QuestAudioPlayer::class, TapSoundPlayer::class,
    PurchaseAudio::class, BattleAudioPlayer::class, ShovelObserverHolder::class, QuestStateObserver::class,
    FragmentLiveData::class, PatchBadgesDialog::class
)
/**
 * Types resolved from the scope instance created for scope:wallets.
 */
private val WALLETS = listOf(
    WalletsDialog::class, CoinDetailDialog::class, WithdrawDialog::class, ConvertDialog::class,
    ItemListLiveData::class, StringLiveData::class
)

class KoinGraphTest : AppTest() {
    // Resolves each type with no qualifier and no parameters; every failure is printed with its
    // exception and its simple name is kept, so one assertion against an empty list names all
    // unresolved types at once instead of stopping at the first.
    private fun Scope.unresolved(types: List<KClass<*>>) =
        types.filter { runCatching { get<Any>(it, null, null) }.onFailure { e -> println("$it: $e") }.isFailure }
            .map { it.simpleName }

    @Test fun everyInjectedTypeResolvesFromTheRunningGraph() {
        // Confirms the application is PhoneumApp, since the graph checked below is read from
        // GlobalContext.
        assertTrue(RuntimeEnvironment.getApplication() is PhoneumApp)
        // The uid is GraphUser0 followed by 18 x, 28 characters in all; its first ten characters
        // match the player key in the other test's seed.
        FirebaseAuth.signInLocalUser("GraphUser0" + "x".repeat(18))
        val koin = GlobalContext.get().koin
        assertEquals(emptyList<String>(), koin.rootScope.unresolved(ROOT))
        // getOrCreateScope with a fixed id returns the same scope on later calls, so repeated
        // lookups here share one instance.
        val main = koin.getOrCreateScope("mainScope", named("scope:main"))
        assertEquals(emptyList<String>(), main.unresolved(MAIN))
        // FragmentLiveData must be one instance per scope: two gets from the same scope return the
        // same object.
        assertTrue(main.get<FragmentLiveData>() === main.get<FragmentLiveData>())
        val wallets = koin.getOrCreateScope("walletsScope", named("scope:wallets"))
        assertEquals(emptyList<String>(), wallets.unresolved(WALLETS))
    }

    @Test fun startReachesMainActivityWithHome() {
        StandIn.seed("""{"auth":{"uid":"GraphUser0${"x".repeat(18)}"},"p":{"GraphUser0":{"w":{"g":{"a":10}}}},
            "o":{"mCP":false,"dv":true,"vCP":"1.3.3","vCPn":"1.3.3"}}""")
        FirebaseAuth.signInLocalUser()
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // 2.5 seconds of looper time gives the splash screen time to finish and start the next
        // activity.
        idle(2500)
        assertTrue(splash.get().isFinishing)
        // Robolectric only records the started intent, so MainActivity is built from it by hand.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get() as FragmentActivity
        idle(1000)
        // Only visible fragments are compared, so hidden fragments held by the manager do not fail
        // the check.
        assertEquals(listOf(HomeFragment::class.java), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass })
    }
}
