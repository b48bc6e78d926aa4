package com.lorretia.di

import com.lorretia.username.UsernameService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UsernameServiceFactory {
    /**
     * Binds UsernameService, a new one per request, built from the DatabaseReference and FirebaseAuth
     * definitions.
     */
    val instance: (Scope, DefinitionParameters) -> UsernameService =
        { scope, _ -> UsernameService(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
