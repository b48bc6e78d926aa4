package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import com.lorretia.view.splash.SplashViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.e_2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SplashViewModelFactory {
    /**
     * Binds SplashViewModel. Its constructor names the database parameter db rather than database.
     */
    val instance: (Scope, DefinitionParameters) -> SplashViewModel =
        { Scope: Scope, par: DefinitionParameters -> SplashViewModel(
            prefs = Scope.get<AppPreferences>(), db = Scope.get<e_2>(), auth = Scope.get<FirebaseAuth>()
        ) }
}
