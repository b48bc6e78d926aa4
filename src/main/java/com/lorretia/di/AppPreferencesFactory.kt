/*
 * Builds the AppPreferences instance from the Android context, the "ENCRYPTION_KEY" Koin property
 * and a fixed preferences name.
 */
package com.lorretia.di

import com.lorretia.prefs.AppPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AppPreferencesFactory {

    fun create(id: Scope, params: DefinitionParameters): AppPreferences {
        val ctx = id.androidContext()
        // Resolution fails with an exception if the property is unset or not a String.
        val key = id.getProperty("ENCRYPTION_KEY") as String
        return AppPreferences(ctx, key, "com.lorretia.sharedprefs")
    }
}
