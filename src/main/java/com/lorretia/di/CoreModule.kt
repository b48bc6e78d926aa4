/*
 * Adds the shared helper bindings to a Koin module passed in by the caller. The `single` entries
 * are created once and then reused; each `factory` entry builds a new instance on every request.
 * Most entries hand the resolving scope and the definition parameters to a separate `create`
 * function.
 */
package com.lorretia.di

import com.lorretia.core.helper.ads.AdManager
import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.core.helper.dialog.BuryGoldDialog
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.google.firebase.database.DatabaseReference
import org.koin.core.module.Module

object CoreModule {
    fun register(module: Module) = module.run {

        /**
         * Common singletons
         */
        single { PermissionHelperFactory.create(this, it) }

        single { DialogHelperFactory.create(this, it) }

        single { RootCheckerFactory.create(this, it) }

        single { ViewMessengerFactory.create(this, it) }

        single { UserExperienceTableFactory.create(this, it) }

        single {
            // `BuryGoldDialog` and `ShopDialogs` both get the one `DialogHelper` held by the
            // `single` above, so any state in that helper is shared by both.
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
            // Nothing is passed in, and a new `BillingHelper` is built for each request.
            BillingHelper()
        }

        // Each request gets a new AdManager, but the DatabaseReference it receives comes from its own
        // definition.
        factory {
            val database = get<DatabaseReference>()
            AdManager(database)
        }

        factory { TreasureRewardLoaderFactory.create(this, it) }

        factory { ToastHelperFactory.create(this, it) }

        factory { ConversionRepositoryFactory.create(this, it) }

        factory { WalletManagerFactory.create(this, it) }

    }
}
