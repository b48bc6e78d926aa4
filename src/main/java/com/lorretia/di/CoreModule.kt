package com.lorretia.di

import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.core.helper.dialog.BuryGoldDialog
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.google.firebase.database.e_2
import org.koin.core.module.Module

object CoreModule {
    fun register(module: Module) = module.run {

        /**
         * Common singletons
         */
        single { PermissionHelperFactory.instance.create(this, it) }

        single { DialogHelperFactory.instance.create(this, it) }

        single { RootCheckerFactory.instance.create(this, it) }

        single { ToastHelperFactory.instance.create(this, it) }

        single { UserExperienceTableFactory.instance.create(this, it) }

        // Singleton built on the DialogHelper singleton, so it and ShopDialogs share one
        // DialogHelper instance.
        single {
            val dialogHelper = get<DialogHelper>()
            BuryGoldDialog(dialogHelper)
        }

        single {
            val dialogHelper = get<DialogHelper>()
            ShopDialogs(dialogHelper)
        }

        /**
         * Common factories
         */

        factory {
            // Each injection gets a new BillingHelper, so state held in one is never seen by
            // another caller.
            BillingHelper()
        }

        // Each request gets a new AdManager, but the e_2 it receives comes from its own
        // definition.
        factory {
            val database = get<e_2>()
            AdManager(database)
        }

        factory { ModelFactory.instance.create(this, it) }

        factory { ContextHelperFactory.instance.create(this, it) }

        factory { TreasureRewardLoaderFactory.instance.create(this, it) }

        factory { WalletManagerFactory.instance.create(this, it) }

    }
}
