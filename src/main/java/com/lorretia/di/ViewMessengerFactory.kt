/*
 * Koin definition that returns a new ViewMessenger on each call; the scope and parameters are
 * unused.
 */
package com.lorretia.di

import com.lorretia.core.helper.ViewMessenger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ViewMessengerFactory {

    fun create(id: Scope, params: DefinitionParameters): ViewMessenger {
        return ViewMessenger()
    }
}
