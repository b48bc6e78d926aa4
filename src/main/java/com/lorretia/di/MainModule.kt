/*
 * Adds the audio definitions of the "scope:main" scope and a ChestAudio factory that builds a new
 * instance on each request.
 */
package com.lorretia.di

import com.lorretia.audio.ChestAudio
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object MainModule {

    fun register(id: Module) {
        id.scope(named("scope:main"), ScopedBindings::register)
        id.factory<ChestAudio>(definition = ChestAudioFactory::create)
    }
}
