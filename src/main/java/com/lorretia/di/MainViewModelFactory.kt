/*
 * Supplies the Koin factory lambda for MainViewModel. Each resolution fetches five dependencies
 * from the calling scope by type and passes them as named arguments, so the constructor's
 * parameter order does not matter here. Renaming a constructor parameter breaks this call at
 * compile time.
 */
package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.view.main.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MainViewModelFactory {
    /**
     * Binds MainViewModel, the widest factory here. BillingHelper, ServerTimeFetcher,
     * AppPreferences, DatabaseReference and FirebaseAuth must all resolve before construction.
     */
    val instance: (Scope, DefinitionParameters) -> MainViewModel =
        { scope, _ -> MainViewModel(
            inAppBillingHelper = scope.get<BillingHelper>(), mainServerRepository = scope.get<ServerTimeFetcher>(), sharedPreferences = scope.get<AppPreferences>(), database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
