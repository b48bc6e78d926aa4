/*
 * Supplies a Koin factory lambda that builds a QuestViewModel from the scope's FirebaseAuth alone,
 * ignoring definition parameters.
 */
package com.lorretia.di

import com.lorretia.quest.action.QuestViewModel
import com.google.firebase.auth.FirebaseAuth
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object QuestViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> QuestViewModel =
        { scope, _ -> QuestViewModel(auth = scope.get<FirebaseAuth>()) }
}
