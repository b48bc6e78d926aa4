/*
 * Plays purchase and reject sounds from two lazily created MediaPlayer instances and forwards taps
 * to an injected TapAudio. When the sounds preference is off, construction mutes both players,
 * which also creates them.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import com.lorretia.R
import com.lorretia.audio.tap.TapAudio
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class PurchaseAudio(
    context: Context,
    sharedPreferences: AppPreferences,
    private val tapAudioPlayer: TapAudio
) : AudioBase() {

    private val purchaseSound by lazy { MediaPlayer.create(context, R.raw.purchase) }
    private val rejectSound by lazy { MediaPlayer.create(context, R.raw.reject) }

    init {
        if (sharedPreferences.soundsEnabled.not()) {
            mute()
        }
    }

    /**
     * Only this class's own two players are muted here; the injected TapAudio handles its own
     * muting.
     */
    override fun mute() {
        purchaseSound.mute()
        rejectSound.mute()
    }

    fun playPurchase() {
        purchaseSound.start()
    }

    fun playReject() {
        rejectSound.start()
    }

    fun playTap() {
        tapAudioPlayer.playTap()
    }
}
