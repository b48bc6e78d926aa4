package com.lorretia.di

import com.lorretia.home.RewardsViewModel
import com.lorretia.remote.PlayerRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ShopRepositoryFactory {
    /**
     * Binds RewardsViewModel. Like TradeController it depends on PlayerRepository, so both fail if
     * that has no definition.
     */
    val instance: (Scope, DefinitionParameters) -> RewardsViewModel =
        { Scope: Scope, par: DefinitionParameters -> RewardsViewModel(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>(), playerRepository = Scope.get<PlayerRepository>()
        ) }
}
