package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

/**
 * Maps start, stop and reset onto the redeem, win and tap sounds of TapAudio.
 */
class TapAudioController(private val tapAudioPlayer: TapAudio) : AudioBase() {

    fun startTapAudio() = tapAudioPlayer.playRedeem()

    fun stopTapAudio() = tapAudioPlayer.playWin()

    fun resetTapAudio() = tapAudioPlayer.playTap()
}
