/*
 * Supplies the Koin factory lambda for RewardsViewModel, resolving DatabaseReference, FirebaseAuth
 * and PlayerRepository from the scope. PlayerRepository has no definition in the factories module,
 * so it must be bound elsewhere for resolution to succeed.
 */
package com.lorretia.di

import com.lorretia.home.RewardsViewModel
import com.lorretia.remote.PlayerRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RewardsViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> RewardsViewModel =
        { scope, _ -> RewardsViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), playerRepository = scope.get<PlayerRepository>()
        ) }
}
