/*
 * Plays the home-screen sounds for chests, activation and digging, each through a lazily created
 * MediaPlayer. Tap and level-up sounds go to the injected TapAudio and LevelUpAudio. Because it
 * implements SoundControl, callers such as AudioCoordinator can toggle its seven players through
 * muteAll and unmuteAll, which leave the two injected players alone. The sounds setting is read
 * once, at construction. When sounds are off, muteAll runs and creates every player right away.
 * release frees all seven players, and after that they cannot be used.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import app.ext.unmute
import com.lorretia.R
import com.lorretia.audio.levelup.LevelUpAudio
import com.lorretia.audio.tap.TapAudio
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class HomeAudioPlayer(
    context: Context,
    sharedPreferences: AppPreferences,
    private val tapAudioPlayer: TapAudio,
    private val levelUpAudioPlayer: LevelUpAudio)
    : AudioBase(), SoundControl {

    private val pressChestPlayer by lazy { MediaPlayer.create(context, R.raw.press_chest) }
    private val startChestPlayer by lazy { MediaPlayer.create(context, R.raw.start_chest) }
    private val activatedPlayer by lazy { MediaPlayer.create(context, R.raw.activated) }
    private val redeemPlayer by lazy { MediaPlayer.create(context, R.raw.redeem) }
    private val rejectPlayer by lazy { MediaPlayer.create(context, R.raw.reject) }
    private val receiveDigPlayer by lazy { MediaPlayer.create(context, R.raw.receive_dig) }
    private val startDigPlayer by lazy { MediaPlayer.create(context, R.raw.start_dig) }

    init {
        // Sounds are turned off: silence every player up front
        if (sharedPreferences.soundsEnabled.not()) {
            // Each lazy player is reached here, so it is built now rather than on its first play.
            muteAll()
        }
    }

    override fun muteAll() {
        pressChestPlayer.mute()
        rejectPlayer.mute()
        redeemPlayer.mute()
        startChestPlayer.mute()
        activatedPlayer.mute()
        receiveDigPlayer.mute()
        startDigPlayer.mute()
    }

    /**
     * Forwarded to the injected tap player, so muteAll and unmuteAll never change its muting.
     */
    override fun playTap() = tapAudioPlayer.playTap()

    fun playPressChest() = pressChestPlayer.start()

    fun playStartChest() = startChestPlayer.start()

    fun playActivated() = activatedPlayer.start()

    fun playStartDig() = startDigPlayer.start()

    fun playReceiveDig() = receiveDigPlayer.start()

    /**
     * Unlike MainAudioPlayer, which starts its own level-up player, this hands the sound to
     * LevelUpAudio.
     */
    override fun playLevelUp() = levelUpAudioPlayer.playLevelUp()

    /**
     * Undoes muteAll by unmuting every player. It never calls stop, so a sound that is playing
     * keeps playing.
     */
    override fun unmuteAll() {
        pressChestPlayer.unmute()
        startChestPlayer.unmute()
        rejectPlayer.unmute()
        redeemPlayer.unmute()
        activatedPlayer.unmute()
        receiveDigPlayer.unmute()
        startDigPlayer.unmute()
    }

    override fun release() {
        // AudioBase.release does nothing, so the real cleanup is the seven calls below.
        super.release()
        // Each access goes through the lazy delegate, so a player that was never played is created
        // only to be released.
        pressChestPlayer.release()
        startChestPlayer.release()
        activatedPlayer.release()
        redeemPlayer.release()
        rejectPlayer.release()
        receiveDigPlayer.release()
        startDigPlayer.release()
    }
}
