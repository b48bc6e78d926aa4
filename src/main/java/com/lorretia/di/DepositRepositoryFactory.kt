/*
 * Supplies the Koin factory lambda for DepositRepository. It pulls FirebaseAuth and
 * DatabaseReference from the resolving scope on each call and leaves the definition parameters
 * unused.
 */
package com.lorretia.di

import com.lorretia.deposit.DepositRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DepositRepositoryFactory {
    val instance: (Scope, DefinitionParameters) -> DepositRepository =
        { scope, _ -> DepositRepository(
            auth = scope.get<FirebaseAuth>(), database = scope.get<DatabaseReference>()
        ) }
}
