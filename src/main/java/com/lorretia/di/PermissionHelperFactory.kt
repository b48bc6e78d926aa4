/*
 * Koin definition that returns a new PermissionHelper on each call; the scope and parameters are
 * unused.
 */
package com.lorretia.di

import com.lorretia.core.helper.PermissionHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PermissionHelperFactory {

    fun create(id: Scope, params: DefinitionParameters): PermissionHelper {
        return PermissionHelper()
    }
}
