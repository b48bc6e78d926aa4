package com.lorretia.di

import com.lorretia.minigame.asteroid.VideoAdRewardViewModel
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ProfileRepositoryFactory {
    /**
     * Requests for VideoAdRewardViewModel land here. All four constructor arguments come from the
     * scope, so each needs its own definition.
     */
    val instance: (Scope, DefinitionParameters) -> VideoAdRewardViewModel =
        { Scope: Scope, par: DefinitionParameters -> VideoAdRewardViewModel(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>(), sharedPreferences = Scope.get<AppPreferences>(), mainServerRepository = Scope.get<ServerTimeFetcher>()
        ) }
}
