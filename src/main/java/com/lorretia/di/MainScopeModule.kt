/*
 * Registers a `ShovelObserverHolder` that lives inside the "scope:main" scope. It is built from
 * the server time fetcher, database, auth and preferences bindings. A `CountdownHolder` factory is
 * also registered outside that scope.
 */
package com.lorretia.di

import com.lorretia.countdown.CountdownHolder
import com.lorretia.shovel.ShovelObserverHolder
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object MainScopeModule {
    fun register(module: Module) = module.run {
        scope(named("scope:main")) {
            // Each open "scope:main" instance keeps one holder. It can only be resolved from such
            // a scope.
            scoped {
                val serverTimeFetcher = get<ServerTimeFetcher>()
                val database = get<DatabaseReference>()
                val auth = get<FirebaseAuth>()
                val appPreferences = get<AppPreferences>()
                ShovelObserverHolder(serverTimeFetcher, database, auth, appPreferences)
            }
        }
        factory {
            CountdownHolder()
        }
    }
}
