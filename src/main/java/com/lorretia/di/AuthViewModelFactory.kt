/*
 * Supplies the Koin factory lambda for AuthViewModel, which needs no dependencies and ignores both
 * arguments.
 */
package com.lorretia.di

import com.lorretia.state.auth.AuthViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AuthViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> AuthViewModel =
        { _, _ -> AuthViewModel() }
}
