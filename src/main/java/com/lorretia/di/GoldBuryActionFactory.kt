package com.lorretia.di

import com.lorretia.profile.GoldBuryAction
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GoldBuryActionFactory {
    /**
     * Needs nothing from the scope, and any parametersOf values are ignored.
     */
    val instance: (Scope, DefinitionParameters) -> GoldBuryAction =
        { _, _ -> GoldBuryAction() }
}
