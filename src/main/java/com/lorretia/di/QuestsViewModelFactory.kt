/*
 * Supplies the Koin factory lambda for QuestsViewModel. Each resolution pulls DatabaseReference,
 * FirebaseAuth and AppPreferences from the scope, and the view model itself is new every time,
 * whatever lifetime those bindings have.
 */
package com.lorretia.di

import com.lorretia.quests.ui.QuestsViewModel
import com.lorretia.prefs.AppPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object QuestsViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> QuestsViewModel =
        { scope, _ -> QuestsViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), sharedPreferences = scope.get<AppPreferences>()
        ) }
}
