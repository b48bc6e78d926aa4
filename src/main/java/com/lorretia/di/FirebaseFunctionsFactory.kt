/*
 * Supplies the default FirebaseFunctions instance, which FirebaseModule binds as a single so that
 * its dependents share it.
 */
package com.lorretia.di

import com.google.firebase.functions.FirebaseFunctions
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FirebaseFunctionsFactory {

    fun create(id: Scope, params: DefinitionParameters): FirebaseFunctions {
        return FirebaseFunctions.getInstance()
    }
}
