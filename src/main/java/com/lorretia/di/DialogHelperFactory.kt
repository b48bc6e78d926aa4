/*
 * Koin definition that returns a new DialogHelper on each call, ignoring the scope and the
 * parameters.
 */
package com.lorretia.di

import com.lorretia.core.helper.dialog.DialogHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DialogHelperFactory {

    fun create(id: Scope, params: DefinitionParameters): DialogHelper {
        return DialogHelper()
    }
}
