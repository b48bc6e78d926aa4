package com.lorretia.audio

interface SoundControl {

    /**
     * Empty by default, so implementers override it only when they have state to reset.
     */
    fun reset() {}
    fun prepareAll() {}
    fun stopAll() {}
    fun playTap() {}
    fun playReject() {}
    fun playLevelUp() {}
    fun resumeMain() {}
    fun pauseMain() {}
}
