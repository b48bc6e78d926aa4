package com.lorretia.di

import com.lorretia.trade.TradeController
import com.lorretia.remote.PlayerRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ScoreRepositoryFactory {
    /**
     * Binds TradeController. PlayerRepository must also be defined, or resolving a TradeController
     * fails at runtime.
     */
    val instance: (Scope, DefinitionParameters) -> TradeController =
        { Scope: Scope, par: DefinitionParameters -> TradeController(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>(), playerRepository = Scope.get<PlayerRepository>()
        ) }
}
