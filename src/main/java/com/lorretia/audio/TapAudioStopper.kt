package com.lorretia.audio

import com.lorretia.audio.tap.TapAudio

class TapAudioStopper(private val tapAudioPlayer: TapAudio) : AudioBase() {

    /**
     * Only forwards to TapAudio.playTap. No playback is stopped here.
     */
    fun stopTapSound() = tapAudioPlayer.playTap()
}
