package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

/**
 * Plays the redeem, win and tap sounds of TapAudio.
 */
class TapAudioController(private val tapAudioPlayer: TapAudio) : AudioBase() {

    fun playRedeem() = tapAudioPlayer.playRedeem()

    fun playWin() = tapAudioPlayer.playWin()

    fun playTap() = tapAudioPlayer.playTap()
}
