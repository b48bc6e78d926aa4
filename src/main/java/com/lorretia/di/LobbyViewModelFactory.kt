package com.lorretia.di

import com.lorretia.referral.LobbyViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LobbyViewModelFactory {
    /**
     * Binds LobbyViewModel. It resolves DatabaseReference and FirebaseAuth like GameViewModel does, but under a
     * separate type key.
     */
    val instance: (Scope, DefinitionParameters) -> LobbyViewModel =
        { scope, _ -> LobbyViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
