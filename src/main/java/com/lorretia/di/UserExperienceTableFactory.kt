/*
 * Koin definition that creates a new UserExperienceTable with no dependencies, ignoring the scope
 * and the parameters.
 */
package com.lorretia.di

import com.lorretia.core.helper.UserExperienceTable
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UserExperienceTableFactory {

    fun create(id: Scope, params: DefinitionParameters): UserExperienceTable {
        return UserExperienceTable()
    }
}
