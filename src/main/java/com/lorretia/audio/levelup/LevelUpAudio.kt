/*
 * Plays a single level-up sound from a MediaPlayer created on first use. With the sounds
 * preference off, construction mutes it, which creates the player at once instead of on the first
 * playLevelUp.
 */
package com.lorretia.audio.levelup

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import com.lorretia.R
import com.lorretia.audio.AudioBase
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class LevelUpAudio(
    context: Context,
    sharedPreferences: AppPreferences
) : AudioBase() {

    private val levelUpSound by lazy { MediaPlayer.create(context, R.raw.levelup) }

    init {
        if (sharedPreferences.soundsEnabled.not()) {
            mute()
        }
    }

    override fun mute() {
        levelUpSound.mute()
    }

    fun playLevelUp() {
        levelUpSound.start()
    }
}
