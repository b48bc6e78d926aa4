/*
 * Mutes and unmutes the main, home and tap players together, so the whole app's sound is toggled
 * in one call.
 */
package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

class AudioCoordinator(
    private val mainAudioPlayer: MainAudioPlayer,
    private val tapAudioPlayer: TapAudio,
    private val homeAudioPlayer: HomeAudioPlayer) : AudioBase() {

    fun muteAll() {
        mainAudioPlayer.muteAll()
        // The tap player is handled here because neither MainAudioPlayer.muteAll nor
        // HomeAudioPlayer.muteAll touches it.
        tapAudioPlayer.mute()
        homeAudioPlayer.muteAll()
    }

    fun unmuteAll() {
        mainAudioPlayer.unmuteAll()
        tapAudioPlayer.unmute()
        homeAudioPlayer.unmuteAll()
    }

    fun playTapAudio() = tapAudioPlayer.playTap()
}
