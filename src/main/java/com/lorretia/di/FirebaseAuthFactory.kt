/*
 * Supplies the default FirebaseAuth instance to Koin; the scope and parameters are unused.
 */
package com.lorretia.di

import com.google.firebase.auth.FirebaseAuth
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FirebaseAuthFactory {

    fun create(id: Scope, params: DefinitionParameters): FirebaseAuth {
        return FirebaseAuth.getInstance()
    }
}
