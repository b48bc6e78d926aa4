/*
 * Supplies the Koin factory lambda for SplashViewModel, fetching AppPreferences, DatabaseReference
 * and FirebaseAuth on each resolution. None of these three has a definition in the factories
 * module, so each must be bound in another module.
 */
package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import com.lorretia.view.splash.SplashViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SplashViewModelFactory {
    /**
     * Binds SplashViewModel.
     */
    val instance: (Scope, DefinitionParameters) -> SplashViewModel =
        { scope, _ -> SplashViewModel(
            sharedPreferences = scope.get<AppPreferences>(), database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
