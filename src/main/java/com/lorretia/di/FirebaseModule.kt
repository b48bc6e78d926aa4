/*
 * Registers the Firebase clients and AppPreferences in a Koin module as singles. Koin builds each
 * one with its factory on the first request and then reuses it.
 */
package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.StorageReference
import org.koin.core.module.Module

object FirebaseModule {

    fun register(id: Module) {
        id.single<FirebaseAuth>(definition = FirebaseAuthFactory::create)
        id.single<DatabaseReference>(definition = FirebaseDatabaseFactory::create)
        id.single<StorageReference>(definition = FirebaseStorageFactory::create)
        // The ENCRYPTION_KEY property must be set before AppPreferences is first resolved.
        id.single<AppPreferences>(definition = AppPreferencesFactory::create)
        id.single<FirebaseFunctions>(definition = FirebaseFunctionsFactory::create)
    }
}
