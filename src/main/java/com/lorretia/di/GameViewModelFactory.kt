package com.lorretia.di

import com.lorretia.referral.GameViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GameViewModelFactory {
    /**
     * Binds GameViewModel as a plain factory, so each caller gets its own instance.
     */
    val instance: (Scope, DefinitionParameters) -> GameViewModel =
        { scope, _ -> GameViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
