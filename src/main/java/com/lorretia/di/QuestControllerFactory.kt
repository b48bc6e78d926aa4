/*
 * Supplies the Koin factory lambda for QuestController, which gets four dependencies from the
 * scope on each resolution. If any of them has no binding, the resolution throws and no controller
 * is built.
 */
package com.lorretia.di

import com.lorretia.quest.details.QuestController
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object QuestControllerFactory {
    val instance: (Scope, DefinitionParameters) -> QuestController =
        { scope, _ -> QuestController(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), sharedPreferences = scope.get<AppPreferences>(), mainServerRepository = scope.get<ServerTimeFetcher>()
        ) }
}
