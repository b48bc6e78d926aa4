/*
 * Supplies the Koin factory lambda for VideoAdRewardViewModel. It requests the same four types as
 * QuestControllerFactory: DatabaseReference, FirebaseAuth, AppPreferences and ServerTimeFetcher.
 * Each is looked up in the scope whenever Koin builds one, and definition parameters are ignored.
 */
package com.lorretia.di

import com.lorretia.minigame.asteroid.VideoAdRewardViewModel
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object VideoAdRewardViewModelFactory {
    val instance: (Scope, DefinitionParameters) -> VideoAdRewardViewModel =
        { scope, _ -> VideoAdRewardViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>(), sharedPreferences = scope.get<AppPreferences>(), mainServerRepository = scope.get<ServerTimeFetcher>()
        ) }
}
