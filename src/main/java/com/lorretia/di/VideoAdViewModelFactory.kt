/*
 * Hands Koin a lambda that builds a VideoAdViewModel from the requesting scope, with every
 * argument passed by parameter name.
 */
package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import com.lorretia.view.kotlininvaders.VideoAdViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition parameters are ignored, so callers cannot pass values in. A missing definition fails
 * only when the lambda runs.
 */
object VideoAdViewModelFactory {
    /**
     * VideoAdViewModel needs DatabaseReference, FirebaseAuth and AppPreferences from
     * the scope.
     */
    val instance: (Scope, DefinitionParameters) -> VideoAdViewModel =
        { scope, _ -> VideoAdViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), sharedPreferences = scope.get<AppPreferences>()
        ) }
}
