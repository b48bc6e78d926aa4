/*
 * Owns the looping main music plus the activated, quest-abandon and level-up players. Tap and
 * reject sounds go to the injected TapAudio and RejectAudio. Through SoundControl it offers pause
 * and resume of the music next to muteAll and unmuteAll, which cover only its four own players.
 * Each player is created lazily, but the constructor always creates the main music player.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.isPaused
import app.ext.mute
import app.ext.unmute
import com.lorretia.R
import com.lorretia.audio.levelup.LevelUpAudio
import com.lorretia.audio.reject.RejectAudio
import com.lorretia.audio.tap.TapAudio
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class MainAudioPlayer(
    context: Context,
    sharedPreferences: AppPreferences,
    private val tapAudioPlayer: TapAudio,
    private val rejectAudioPlayer: RejectAudio,
    levelUpAudioPlayer: LevelUpAudio)
    : SoundControl {

    private val mainMusicPlayer by lazy { MediaPlayer.create(context, R.raw.main) }
    private val activatedPlayer by lazy { MediaPlayer.create(context, R.raw.activated) }
    private val questAbandonPlayer by lazy { MediaPlayer.create(context, R.raw.quest_abandon) }
    private val levelUpPlayer by lazy { MediaPlayer.create(context, R.raw.levelup) }

    init {
        // Sounds are turned off: silence every player up front
        if (sharedPreferences.soundsEnabled.not()) {
            muteAll()
        }

        // Set after the mute check so it applies whether or not muteAll already created the
        // player; with looping on, the music repeats until pauseMain is called.
        mainMusicPlayer.isLooping = true
    }

    override fun muteAll() {
        mainMusicPlayer.mute()
        activatedPlayer.mute()
        questAbandonPlayer.mute()
        levelUpPlayer.mute()
    }

    override fun resumeMain() {
        // Restarts the music only when isPaused reports it as paused; otherwise the call does
        // nothing.
        if (mainMusicPlayer.isPaused()) {
            mainMusicPlayer.start()
        }
    }

    fun playMain() = mainMusicPlayer.start()

    fun playQuestAbandon() = questAbandonPlayer.start()

    override fun pauseMain() {
        if (mainMusicPlayer.isPlaying) {
            mainMusicPlayer.pause()
        }
    }

    override fun playTap() { tapAudioPlayer.playTap() }

    override fun playReject() { rejectAudioPlayer.playReject() }

    override fun playLevelUp() { levelUpPlayer.start() }

    override fun unmuteAll() {
        mainMusicPlayer.unmute()
        activatedPlayer.unmute()
        questAbandonPlayer.unmute()
        levelUpPlayer.unmute()
    }
}
