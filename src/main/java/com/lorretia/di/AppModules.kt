/*
 * Collects the app's Koin modules into the single list `definitions`. One module registers
 * twenty-one types, each through a factory object's `instance` lambda. The other modules pass
 * their module receiver to outside builders that add their own definitions.
 */
package com.lorretia.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * These use factory, so Koin runs each lambda on every resolution and builds a new object each
 * time. The lambdas look up their dependencies at that moment, so a missing binding shows up only
 * when that type is first requested, not when this list is built.
 */
private val factoriesModule = module {
    factory(definition = GoldBuryViewModelFactory.instance)
    factory(definition = QuestControllerFactory.instance)
    factory(definition = EarningRepositoryFactory.instance)
    factory(definition = VideoAdViewModelFactory.instance)
    factory(definition = VideoAdRewardViewModelFactory.instance)
    factory(definition = EmailSenderFactory.instance)
    factory(definition = TradeControllerFactory.instance)
    factory(definition = TradeServiceFactory.instance)
    factory(definition = UsernameServiceFactory.instance)
    factory(definition = ReferralCodeViewModelFactory.instance)
    factory(definition = SplashViewModelFactory.instance)
    factory(definition = ReferralViewModelFactory.instance)
    factory(definition = DepositRepositoryFactory.instance)
    factory(definition = MainViewModelFactory.instance)
    factory(definition = RewardsViewModelFactory.instance)
    factory(definition = AuthViewModelFactory.instance)
    factory(definition = ShopPresenterFactory.instance)
    factory(definition = SaleViewModelFactory.instance)
    factory(definition = QuestsViewModelFactory.instance)
    factory(definition = QuestViewModelFactory.instance)
    factory(definition = VipViewModelFactory.instance)
}

/**
 * Each of these applies one module builder's definitions.
 */
private val coreModule = module { CoreModule.register(this) }

private val firebaseModule = module { FirebaseModule.register(this) }

/**
 * These three builders are called with the receiver directly rather than through a register
 * method, but they still get the Module being built.
 */
private val observerModule = module { ObserverModule(this) }

private val remoteModule = module { RemoteModule(this) }

private val rootBeerModule = module { RootBeerModule(this) }

private val mainModule = module { MainModule.register(this) }

private val mainScopeModule = module { MainScopeModule.register(this) }

private val dialogModule = module { DialogModule.registerModule(this) }

// All Koin modules of the app
val definitions: List<Module> = listOf(
    factoriesModule,
    coreModule,
    firebaseModule,
    observerModule,
    remoteModule,
    rootBeerModule,
    mainModule,
    mainScopeModule,
    dialogModule
)
