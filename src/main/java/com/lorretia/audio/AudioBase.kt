package com.lorretia.audio

/**
 * Open base for the audio classes; prepare and release do nothing unless a subclass overrides them.
 */
open class AudioBase {
    open fun prepare() {}
    open fun release() {}
}
