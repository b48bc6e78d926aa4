/*
 * Declares the audio classes, and Koin resolves each constructor argument by type through get().
 * Scoped entries are built once per scope instance, while factory entries are rebuilt on every
 * request.
 */
package com.lorretia.di

import com.lorretia.audio.AudioCoordinator
import com.lorretia.audio.BattleAudioPlayer
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.audio.MainAudioPlayer
import com.lorretia.audio.PurchaseAudio
import com.lorretia.audio.QuestAudioPlayer
import com.lorretia.audio.TapAudioController
import com.lorretia.audio.TapSoundPlayer
import com.lorretia.audio.levelup.LevelUpAudio
import com.lorretia.audio.reject.RejectAudio
import com.lorretia.audio.tap.TapAudio
import org.koin.dsl.ScopeSet

object ScopedBindings {

    // Definitions living inside the "scope:main" scope
    fun register(id: ScopeSet) {
        // MainAudioPlayer, TapAudio, RejectAudio, LevelUpAudio and HomeAudioPlayer are shared by
        // everything resolved from one scope instance and are dropped when that scope closes.
        id.scoped { MainAudioPlayer(get(), get(), get(), get(), get()) }
        id.scoped { TapAudio(get(), get()) }
        id.scoped { RejectAudio(get(), get()) }
        id.scoped { LevelUpAudio(get(), get()) }
        id.scoped { HomeAudioPlayer(get(), get(), get(), get()) }
        // Each entry below is built anew on every request, and a missing binding for any get()
        // argument throws at that moment.
        id.factory { AudioCoordinator(get(), get(), get()) }
        id.factory { TapAudioController(get()) }
        id.factory { QuestAudioPlayer(get(), get(), get(), get()) }
        id.factory { TapSoundPlayer(get()) }
        id.factory { PurchaseAudio(get(), get(), get()) }
        id.factory { BattleAudioPlayer(get(), get(), get()) }
    }
}
