package com.lorretia.di

import com.lorretia.audio.AudioCoordinator
import com.lorretia.audio.BattleAudioPlayer
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.audio.MainAudioPlayer
import com.lorretia.audio.PurchaseAudio
import com.lorretia.audio.QuestAudioPlayer
import com.lorretia.audio.TapAudioController
import com.lorretia.audio.TapAudioStopper
import com.lorretia.audio.levelup.LevelUpAudio
import com.lorretia.audio.reject.RejectAudio
import com.lorretia.audio.tap.TapAudio
import org.koin.dsl.ScopeSet

object ScopedBindings {

    // Definitions living inside the "scope:main" scope
    fun register(id: ScopeSet) {
        // Scoped entries give one shared instance per open "scope:main"; the factory entries below
        // build a new instance on every lookup, so they keep no state between callers.
        id.scoped { MainAudioPlayer() }
        id.scoped { TapAudio() }
        id.scoped { RejectAudio() }
        id.scoped { LevelUpAudio() }
        id.scoped { HomeAudioPlayer() }
        id.factory { AudioCoordinator() }
        id.factory { TapAudioController() }
        id.factory { QuestAudioPlayer() }
        id.factory { TapAudioStopper() }
        id.factory { PurchaseAudio() }
        id.factory { BattleAudioPlayer() }
    }
}
