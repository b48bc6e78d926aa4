/*
 * Supplies a Koin factory lambda that builds a new GoldBuryViewModel and takes nothing from the
 * scope.
 */
package com.lorretia.di

import com.lorretia.profile.GoldBuryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GoldBuryViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> GoldBuryViewModel =
        { _, _ -> GoldBuryViewModel() }
}
