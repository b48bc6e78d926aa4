package com.lorretia.audio

/**
 * Open base for the audio classes; mute and release do nothing unless a subclass overrides them.
 */
open class AudioBase {
    open fun mute() {}
    open fun release() {}
}
