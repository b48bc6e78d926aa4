package com.lorretia.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Every entry is a factory, so each get or inject builds a new instance and none is shared. Koin
 * keys each entry by its lambda's return type, not by the factory object's name.
 */
private val startupConfigModule = module {
    // StartupConfigFactory yields a GoldBuryAction, so GoldBuryAction is the type callers must
    // request.
    factory(definition = StartupConfigFactory.instance)
    factory(definition = AccountRepositoryFactory.instance)
    factory(definition = ChatRepositoryFactory.instance)
    factory(definition = InvadersGameControllerFactory.instance)
    factory(definition = ProfileRepositoryFactory.instance)
    factory(definition = FriendRepositoryFactory.instance)
    factory(definition = ScoreRepositoryFactory.instance)
    factory(definition = ScoreBoardRepositoryFactory.instance)
    factory(definition = RankingViewModelFactory.instance)
    factory(definition = GameViewModelFactory.instance)
    factory(definition = SplashViewModelFactory.instance)
    factory(definition = LobbyViewModelFactory.instance)
    factory(definition = MatchViewModelFactory.instance)
    factory(definition = MainViewModelFactory.instance)
    factory(definition = ShopRepositoryFactory.instance)
    factory(definition = ConfigRepositoryFactory.instance)
    factory(definition = ChatViewModelFactory.instance)
    factory(definition = InventoryRepositoryFactory.instance)
    factory(definition = TradeViewModelFactory.instance)
    factory(definition = WalletRepositoryFactory.instance)
    factory(definition = NotificationRepositoryFactory.instance)
}

/**
 * Each of these applies one module builder's definitions.
 */
private val chatRepositoryModule = module { CoreModule.register(this) }

private val invadersGameControllerModule = module { FirebaseModule.register(this) }

private val friendRepositoryModule = module { RepositoryModule(this) }

private val accountRepositoryModule = module { FeatureModule(this) }

private val rankingViewModelModule = module { NetworkModule(this) }

private val profileRepositoryModule = module { MainModule.register(this) }

private val scoreBoardRepositoryModule = module { MainScopeModule.register(this) }

private val scoreRepositoryModule = module { WalletModule.registerModule(this) }

// All Koin modules of the app
val definitions: List<Module> = listOf(
    startupConfigModule,
    chatRepositoryModule,
    invadersGameControllerModule,
    friendRepositoryModule,
    accountRepositoryModule,
    rankingViewModelModule,
    profileRepositoryModule,
    scoreBoardRepositoryModule,
    scoreRepositoryModule
)
