/*
 * Creates a ChestAudio from the Android context and the AppPreferences resolved from the same Koin
 * scope.
 */
package com.lorretia.di

import com.lorretia.audio.ChestAudio
import com.lorretia.prefs.AppPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ChestAudioFactory {

    fun create(id: Scope, params: DefinitionParameters): ChestAudio {
        val context = id.androidContext()
        // Needs an AppPreferences binding, which FirebaseModule registers as a single.
        val prefs = id.get<AppPreferences>(AppPreferences::class, null, null)
        return ChestAudio(context, prefs)
    }
}
