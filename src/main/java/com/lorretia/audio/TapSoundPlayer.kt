/*
 * Exposes only the tap sound of the injected TapAudio.
 */
package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

class TapSoundPlayer(private val tapAudioPlayer: TapAudio) : AudioBase() {

    fun playTap() = tapAudioPlayer.playTap()
}
