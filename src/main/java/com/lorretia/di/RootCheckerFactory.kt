package com.lorretia.di

import com.lorretia.core.helper.RootChecker
import com.scottyab.rootbeer.RootBeer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RootCheckerFactory {

    fun create(id: Scope, params: DefinitionParameters): RootChecker {
        // Needs a binding for RootBeer; lookup throws if none exists.
        val root = id.get<RootBeer>(RootBeer::class, null, null)
        return RootChecker(root)
    }
}
