/*
 * Fills a Koin module with observer and live-data definitions. The object is itself a function of
 * Module, so calling it with a module adds everything below. Most entries are factories, which
 * build a new instance on every lookup, while single entries give one instance shared by all
 * consumers. Each get() is resolved by type when an instance is requested, not when it is
 * registered. Two named scopes, scope:main and scope:wallets, each receive two definition blocks.
 */
package com.lorretia.di

import com.lorretia.livedata.ShopSectionsLiveData
import com.lorretia.livedata.auth.PlayerEmailLiveData
import com.lorretia.livedata.auth.PlayerFlagLiveData
import com.lorretia.livedata.auth.PlayerStateLiveData
import com.lorretia.livedata.auth.PlayerTransactionsLiveData
import com.lorretia.livedata.auth.PlayerVeLongLiveData
import com.lorretia.observers.ads.AdsRemainingObservers
import com.lorretia.experience.ExperienceObservers
import com.lorretia.experience.LevelObserver
import com.lorretia.observers.game.GameObservers
import com.lorretia.player.amounts.PlayerAmountHolder
import com.lorretia.player.stats.PlayerGoldObserver
import com.lorretia.observers.rates.RateObservers
import com.lorretia.e.h.referral.ReferralCodeObserver
import com.lorretia.e.h.referral.ReferralCountObserver
import com.lorretia.e.h.referral.ReferralFlagObserver
import com.lorretia.e.h.referral.observers.ReferralObservers
import com.lorretia.e.h.stats.LongStatObserver
import com.lorretia.e.h.stats.QuestProgressObserver
import com.lorretia.livedata.badges.BadgeObservers
import com.lorretia.livedata.global.GlobalCrPowerLiveData
import com.lorretia.livedata.global.GlobalDvFlagLiveData
import com.lorretia.livedata.global.GlobalMcpFlagLiveData
import com.lorretia.livedata.global.GlobalSdInfoLiveData
import com.lorretia.livedata.global.GlobalSdTimeLiveData
import com.lorretia.livedata.global.GlobalVcpTextLiveData
import com.lorretia.livedata.global.GlobalVcpnTextLiveData
import com.lorretia.quests.QuestsObserver
import com.lorretia.trades.TradeEventsObserver
import com.lorretia.trades.TradesObserver
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object ObserverModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.apply {
            factory { ExperienceObservers(get(), get()) }
            factory { ShopSectionsLiveData(get()) }
            // Passing a DataModule definition lambda registers whatever type that lambda returns,
            // so the bound type is decided in DataModule, not here.
            factory(definition = DataModule.LevelObserverDefinition)

            // The first lookup creates the instance and later lookups reuse it, so any state it
            // holds is seen by every consumer.
            single(definition = DataModule.GlobalMcpFlagLiveDataDefinition)
            single(definition = DataModule.GlobalVcpTextLiveDataDefinition)
            single(definition = DataModule.GlobalVcpnTextLiveDataDefinition)
            single { PlayerAmountHolder(get(), get()) }

            // Each consumer gets its own observer, so factory entries share no state between
            // callers.
            factory { PlayerGoldObserver(get(), get()) }
            factory { PlayerTransactionsLiveData(get(), get()) }
            factory(definition = DataModule.PlayerVeLongLiveDataDefinition)
            factory(definition = DataModule.QuestsObserverDefinition)
            factory(definition = DataModule.AdsRemainingObserversDefinition)
            factory(definition = DataModule.PlayerEmailLiveDataDefinition)

            factory(definition = DataModule.PlayerStateLiveDataDefinition)
            factory(definition = DataModule.PlayerFlagLiveDataDefinition)
            factory { GameObservers(get(), get()) }
            factory { RateObservers(get(), get()) }
            factory { BadgeObservers(get(), get()) }
            single { GlobalSdTimeLiveData(get()) }
            single { GlobalSdInfoLiveData(get()) }
        }

        // Definitions in this block resolve through a scope created with the scope:main qualifier
        // rather than from the root container.
        module.scope(named("scope:main"), MainScopeMembersDefinition)
        // This is registered on module directly, outside both apply blocks, as a root-level
        // factory and not part of scope:main.
        module.factory {
            QuestProgressObserver(get(), get())
        }

        // This reuses the scope:main qualifier, so these definitions join the same scope instead
        // of creating a second one.
        module.scope(named("scope:main"), MainScopeExtrasDefinition)
        // The same pattern applies here, with two separate blocks registered under one
        // scope:wallets qualifier.
        module.scope(named("scope:wallets"), WalletsScopeDefinition)
        module.scope(named("scope:wallets"), WalletsScopeExtrasDefinition)
        module.apply {
            factory { TradesObserver(get()) }
            factory { TradeEventsObserver(get()) }
            factory { LongStatObserver(get(), get()) }
            factory { ReferralFlagObserver(get(), get()) }
            factory { ReferralCodeObserver(get(), get()) }
            factory { ReferralCountObserver(get(), get()) }
            factory { ReferralObservers(get(), get()) }
            single { GlobalDvFlagLiveData(get()) }
            single(definition = DataModule.GlobalCrPowerLiveDataDefinition)
        }
    }
}
