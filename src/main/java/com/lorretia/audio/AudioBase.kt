package com.lorretia.audio

/**
 * Empty open base for the audio classes; it holds no state or behaviour.
 */
open class AudioBase
