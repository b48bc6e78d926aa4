/*
 * Sound hooks with empty default bodies, so implementers override only what they need.
 */
package com.lorretia.audio

interface SoundControl {

    fun reset() {}
    fun muteAll() {}
    fun unmuteAll() {}
    fun playTap() {}
    fun playReject() {}
    fun playLevelUp() {}
    fun resumeMain() {}
    fun pauseMain() {}
}
