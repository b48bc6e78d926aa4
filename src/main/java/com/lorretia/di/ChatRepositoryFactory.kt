package com.lorretia.di

import com.lorretia.earning.EarningRepository
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ChatRepositoryFactory {
    /**
     * Binds EarningRepository. DatabaseReference, FirebaseAuth and ServerTimeFetcher are resolved from the scope
     * on every request.
     */
    val instance: (Scope, DefinitionParameters) -> EarningRepository =
        { Scope: Scope, par: DefinitionParameters -> EarningRepository(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>(), mainServerRepository = Scope.get<ServerTimeFetcher>()
        ) }
}
