/*
 * Wires a ConversionRepository from the FirebaseFunctions and PlayerRepository bindings in the
 * calling Koin scope; the lookup throws if either binding is missing.
 */
package com.lorretia.di

import com.lorretia.convert.ConversionRepository
import com.lorretia.remote.PlayerRepository
import com.google.firebase.functions.FirebaseFunctions
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConversionRepositoryFactory {

    fun create(id: Scope, params: DefinitionParameters): ConversionRepository {
        // Passing null qualifier and parameters resolves the default unnamed binding of the type.
        val fbFunctions = id.get<FirebaseFunctions>(FirebaseFunctions::class, null, null)
        val userRepo = id.get<PlayerRepository>(PlayerRepository::class, null, null)
        return ConversionRepository(fbFunctions, userRepo)
    }
}
