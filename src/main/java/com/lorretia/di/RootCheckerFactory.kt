package com.lorretia.di

import com.lorretia.core.helper.RootChecker
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RootCheckerFactory {

    fun create(id: Scope, params: DefinitionParameters): RootChecker {
        // Needs a binding for e.h.a.a; lookup throws if none exists.
        val root = id.get<e.h.a.a>(e.h.a.a::class, null, null)
        return RootChecker(root)
    }
}
