/*
 * Gives Koin a definition lambda that builds an EarningRepository from the calling scope's
 * database reference, Firebase auth and server time fetcher, ignoring any definition parameters; a
 * missing binding makes resolution throw.
 */
package com.lorretia.di

import com.lorretia.earning.EarningRepository
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object EarningRepositoryFactory {
    /**
     * DatabaseReference, FirebaseAuth and ServerTimeFetcher are resolved from the scope
     * on every request.
     */
    val instance: (Scope, DefinitionParameters) -> EarningRepository =
        { scope, _ -> EarningRepository(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), mainServerRepository = scope.get<ServerTimeFetcher>()
        ) }
}
