/*
 * Plays the reject sound from a lazily created MediaPlayer. With the sounds preference off,
 * construction mutes it and so creates the player at once; otherwise creation waits for the first
 * playReject.
 */
package com.lorretia.audio.reject

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import com.lorretia.R
import com.lorretia.audio.AudioBase
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class RejectAudio(
    context: Context,
    sharedPreferences: AppPreferences
) : AudioBase() {

    private val rejectSound by lazy { MediaPlayer.create(context, R.raw.reject) }

    init {
        if (sharedPreferences.soundsEnabled.not()) {
            mute()
        }
    }

    override fun mute() {
        rejectSound.mute()
    }

    fun playReject() {
        rejectSound.start()
    }
}
