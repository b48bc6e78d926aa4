/*
 * Plays tap, redeem and win sounds from three MediaPlayer instances, each created on first access.
 * When the sounds preference is off, construction mutes all three and so creates them; unmute
 * reverses this at runtime. PurchaseAudio forwards its taps to playTap here.
 */
package com.lorretia.audio.tap

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import app.ext.unmute
import com.lorretia.R
import com.lorretia.audio.AudioBase
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class TapAudio(
    context: Context,
    sharedPreferences: AppPreferences
) : AudioBase() {

    private val tapSound by lazy { MediaPlayer.create(context, R.raw.tap) }
    private val redeemSound by lazy { MediaPlayer.create(context, R.raw.redeem) }
    private val winSound by lazy { MediaPlayer.create(context, R.raw.win) }

    init {
        if (sharedPreferences.soundsEnabled.not()) {
            mute()
        }
    }

    override fun mute() {
        tapSound.mute()
        redeemSound.mute()
        winSound.mute()
    }

    /**
     * Starts without rewinding, unlike ChestAudio.playItemFlip, so a tap that comes while the
     * previous tap is still playing does not restart it.
     */
    fun playTap() {
        tapSound.start()
    }

    fun playRedeem() {
        redeemSound.start()
    }

    fun playWin() {
        winSound.start()
    }

    /**
     * Applies unmute to all three players, the counterpart of mute(), creating any player not
     * yet used.
     */
    fun unmute() {
        tapSound.unmute()
        redeemSound.unmute()
        winSound.unmute()
    }
}
