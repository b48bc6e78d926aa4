/*
 * Supplies the Koin factory lambda for TradeController, built from the scope's DatabaseReference,
 * FirebaseAuth and PlayerRepository. It needs the same three bindings as RewardsViewModelFactory,
 * so changing how one is bound affects both.
 */
package com.lorretia.di

import com.lorretia.trade.TradeController
import com.lorretia.remote.PlayerRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TradeControllerFactory {
    val instance: (Scope, DefinitionParameters) -> TradeController =
        { scope, _ -> TradeController(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), playerRepository = scope.get<PlayerRepository>()
        ) }
}
