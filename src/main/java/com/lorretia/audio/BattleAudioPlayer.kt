/*
 * Plays the battle-screen sound effects and music, each from its own MediaPlayer built lazily from
 * a raw resource on first use. The constructor reads the sounds setting once. When sounds are off
 * it calls muteAll, which touches every player and so creates all seven at once. Tap sounds go to
 * the injected TapAudio.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import com.lorretia.R
import com.lorretia.audio.tap.TapAudio
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class BattleAudioPlayer(
    context: Context,
    sharedPreferences: AppPreferences,
    private val tapAudioPlayer: TapAudio) : AudioBase() {

    private val fireSoundPlayer by lazy { MediaPlayer.create(context, R.raw.fire) }
    private val destroyShipPlayer by lazy { MediaPlayer.create(context, R.raw.destroyship) }
    private val completeLevelPlayer by lazy { MediaPlayer.create(context, R.raw.completelevel) }
    private val hitPlayer by lazy { MediaPlayer.create(context, R.raw.hit) }
    private val mainBattlePlayer by lazy { MediaPlayer.create(context, R.raw.mainbattle) }
    private val startMinigamePlayer by lazy { MediaPlayer.create(context, R.raw.startminigame) }
    private val smallWinPlayer by lazy { MediaPlayer.create(context, R.raw.small_win) }

    init {
        // Sounds are turned off: silence every player up front
        if (sharedPreferences.soundsEnabled.not()) {
            // The setting is read only here, so a later change to soundsEnabled does not affect an
            // instance that already exists.
            muteAll()
        }
    }

    /**
     * Besides muting the seven battle players, this also mutes the injected tap player.
     */
    fun muteAll() {
        // Muting TapAudio here also silences playTap below, even though TapAudio is not one of
        // this class's own players.
        tapAudioPlayer.mute()
        fireSoundPlayer.mute()
        destroyShipPlayer.mute()
        completeLevelPlayer.mute()
        smallWinPlayer.mute()
        startMinigamePlayer.mute()
        hitPlayer.mute()
        mainBattlePlayer.mute()
    }

    /**
     * stop, unlike pause, moves the MediaPlayer to its Stopped state, from which it must be
     * prepared again before start can play it.
     */
    fun stopMainBattle() = mainBattlePlayer.stop()

    fun playTap() = tapAudioPlayer.playTap()

    fun playSmallWin() = smallWinPlayer.start()

    fun playStartMinigame() = startMinigamePlayer.start()

    fun playMainBattle() = mainBattlePlayer.start()

    fun playCompleteLevel() = completeLevelPlayer.start()

    fun playHit() = hitPlayer.start()

    fun playDestroyShip() = destroyShipPlayer.start()

    fun playFire() = fireSoundPlayer.start()
}
