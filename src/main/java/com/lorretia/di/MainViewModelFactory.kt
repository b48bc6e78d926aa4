package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.view.main.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.e_2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MainViewModelFactory {
    /**
     * Binds MainViewModel, the widest factory here. BillingHelper, ServerTimeFetcher,
     * AppPreferences, e_2 and FirebaseAuth must all resolve before construction.
     */
    val instance: (Scope, DefinitionParameters) -> MainViewModel =
        { Scope: Scope, par: DefinitionParameters -> MainViewModel(
            billingHelper = Scope.get<BillingHelper>(), timeFetcher = Scope.get<ServerTimeFetcher>(), prefs = Scope.get<AppPreferences>(), db = Scope.get<e_2>(), auth = Scope.get<FirebaseAuth>()
        ) }
}
