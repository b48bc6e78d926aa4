package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

class AudioCoordinator(
    private val mainAudioPlayer: MainAudioPlayer,
    private val tapAudioPlayer: TapAudio,
    private val homeAudioPlayer: HomeAudioPlayer) : AudioBase() {

    /**
     * Reaches only the main, tap and home players. Battle and quest players are left untouched.
     */
    fun prepareAll() {
        mainAudioPlayer.prepareAll()
        tapAudioPlayer.prepare()
        homeAudioPlayer.prepareAll()
    }

    fun stopAll() {
        mainAudioPlayer.stopAll()
        tapAudioPlayer.stopAll()
        homeAudioPlayer.stopAll()
    }

    fun playTapAudio() = tapAudioPlayer.playTap()
}
