/*
 * Builds a WalletManager from the FirebaseFunctions and PlayerRepository bindings, in the same way
 * ConversionRepositoryFactory builds its repository.
 */
package com.lorretia.di

import com.lorretia.state.wallet.WalletManager
import com.lorretia.remote.PlayerRepository
import com.google.firebase.functions.FirebaseFunctions
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object WalletManagerFactory {

    fun create(id: Scope, params: DefinitionParameters): WalletManager {
        // Both lookups pass no qualifier or parameters, so they resolve the default binding of
        // each type.
        val fbF = id.get<FirebaseFunctions>(FirebaseFunctions::class, null, null)
        val userRepo = id.get<PlayerRepository>(PlayerRepository::class, null, null)
        return WalletManager(fbF, userRepo)
    }
}
