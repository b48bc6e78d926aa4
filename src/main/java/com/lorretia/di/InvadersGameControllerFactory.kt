package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import com.lorretia.view.kotlininvaders.VideoAdViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InvadersGameControllerFactory {
    /**
     * Requests for VideoAdViewModel land here. It needs DatabaseReference, FirebaseAuth and AppPreferences from
     * the scope.
     */
    val instance: (Scope, DefinitionParameters) -> VideoAdViewModel =
        { Scope: Scope, par: DefinitionParameters -> VideoAdViewModel(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>(), sharedPreferences = Scope.get<AppPreferences>()
        ) }
}
