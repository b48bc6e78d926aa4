/*
 * Gives Koin a definition lambda that builds a SaleViewModel from the calling scope's database
 * reference, Firebase auth and server time fetcher; definition parameters are ignored, and a
 * missing binding makes resolution throw.
 */
package com.lorretia.di

import com.lorretia.sale.SaleViewModel
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SaleViewModelFactory {
    /**
     * Binds SaleViewModel. ServerTimeFetcher is injected alongside DatabaseReference and FirebaseAuth, each
     * resolved per request.
     */
    val instance: (Scope, DefinitionParameters) -> SaleViewModel =
        { scope, _ -> SaleViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), mainServerRepository = scope.get<ServerTimeFetcher>()
        ) }
}
