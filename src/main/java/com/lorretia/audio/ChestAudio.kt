/*
 * Plays the chest screen's sounds through five MediaPlayer instances, each created from a raw
 * resource on first access. Construction mutes them when the sounds preference is off, then starts
 * the background track. pauseAll and resumeAll work as a pair, and releaseAll must come last,
 * because a released MediaPlayer cannot be used again.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.isPaused
import app.ext.mute
import com.lorretia.R
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class ChestAudio(
    context: Context,
    sharedPreferences: AppPreferences
) {

    private val openChestSound by lazy { MediaPlayer.create(context, R.raw.open_chest) }
    private val itemFlipSound by lazy { MediaPlayer.create(context, R.raw.item_flip) }
    private val closeChestSound by lazy { MediaPlayer.create(context, R.raw.close_chest) }

    private val bgOpenChestSound by lazy { MediaPlayer.create(context, R.raw.bg_open_chest) }
    private val slideSound by lazy { MediaPlayer.create(context, R.raw.slide) }

    /**
     * Muting runs before the background start, so it is in place before anything plays; calling
     * mute() here also creates all five players.
     */
    init {
        if (sharedPreferences.soundsEnabled.not()) {
            mute()
        }
        // The background track starts as soon as the chest screen audio is created
        startBackground()
    }

    private fun startBackground() {
        bgOpenChestSound.start()
    }

    fun mute() {
        openChestSound.mute()
        closeChestSound.mute()

        itemFlipSound.mute()
        bgOpenChestSound.mute()

        slideSound.mute()
    }


    /**
     * Only players that are playing right now get paused, so a later resumeAll restarts only the
     * players for which isPaused holds.
     */
    fun pauseAll() {
        if (openChestSound.isPlaying) {
            openChestSound.pause()
        }
        if (closeChestSound.isPlaying) {
            closeChestSound.pause()
        }
        if (itemFlipSound.isPlaying) {
            itemFlipSound.pause()
        }
        if (bgOpenChestSound.isPlaying) {
            bgOpenChestSound.pause()
        }
        if (slideSound.isPlaying) {
            slideSound.pause()
        }
    }

    fun playCloseChest() {
        closeChestSound.start()
    }

    fun playItemFlip() {
        val player = itemFlipSound
        // Rewinds when playback has moved on, so a second flip that arrives, say, 200 ms into the
        // first one replays from the start instead of continuing.
        if (player.currentPosition != 0) {
            player.seekTo(0)
        }
        player.start()
    }

    fun playOpenChest() {
        openChestSound.start()
    }

    fun playSlide() {
        slideSound.start()
    }

    fun resumeAll() {
        if (openChestSound.isPaused()) {
            openChestSound.start()
        }
        if (closeChestSound.isPaused()) {
            closeChestSound.start()
        }
        if (itemFlipSound.isPaused()) {
            itemFlipSound.start()
        }
        if (bgOpenChestSound.isPaused()) {
            bgOpenChestSound.start()
        }
        if (slideSound.isPaused()) {
            slideSound.start()
        }
    }

    /**
     * Every lazy player is accessed here, so one that was never used is created only to be stopped
     * and released; call this once, and call no play, pause or resume method afterwards.
     */
    fun releaseAll() {
        openChestSound.stop()
        openChestSound.release()
        closeChestSound.stop()
        closeChestSound.release()
        itemFlipSound.stop()
        itemFlipSound.release()

        bgOpenChestSound.stop()
        bgOpenChestSound.release()
        slideSound.stop()
        slideSound.release()
    }
}
