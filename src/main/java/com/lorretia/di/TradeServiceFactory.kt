/*
 * Supplies the Koin factory lambda for TradeService, which needs only the scope's
 * DatabaseReference and FirebaseAuth and ignores the definition parameters given at resolution.
 */
package com.lorretia.di

import com.lorretia.trade2.TradeService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TradeServiceFactory {
    val instance: (Scope, DefinitionParameters) -> TradeService =
        { scope, _ -> TradeService(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
