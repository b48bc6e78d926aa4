/*
 * Koin definition that creates a new TreasureRewardLoader with no dependencies, ignoring the scope
 * and the parameters.
 */
package com.lorretia.di

import com.lorretia.patch.badges.TreasureRewardLoader
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TreasureRewardLoaderFactory {

    fun create(id: Scope, params: DefinitionParameters): TreasureRewardLoader {
        return TreasureRewardLoader()
    }
}
