/*
 * Plays the quest begin, abandon and complete sounds from three lazily created MediaPlayers and
 * sends taps to the injected TapAudio. It neither extends AudioBase nor implements SoundControl.
 * Muting therefore happens only through its own muteAll, which the constructor calls when the
 * sounds setting is off.
 */
package com.lorretia.audio

import android.content.Context
import android.media.MediaPlayer
import app.ext.mute
import com.lorretia.R
import com.lorretia.audio.reject.RejectAudio
import com.lorretia.audio.tap.TapAudio
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled

class QuestAudioPlayer(
    context: Context,
    sharedPreferences: AppPreferences,
    private val tapAudioPlayer: TapAudio,
    rejectAudioPlayer: RejectAudio) {

    private val questBeginPlayer by lazy { MediaPlayer.create(context, R.raw.quest_begin) }
    private val questAbandonPlayer by lazy { MediaPlayer.create(context, R.raw.quest_abandon) }
    private val questCompletePlayer by lazy { MediaPlayer.create(context, R.raw.questcomplete) }

    init {
        // Sounds are turned off: silence every player up front
        if (sharedPreferences.soundsEnabled.not()) {
            muteAll()
        }
    }

    /**
     * Leaves the tap player alone, so taps stay audible while these three are muted.
     */
    fun muteAll() {
        questBeginPlayer.mute()
        questAbandonPlayer.mute()
        questCompletePlayer.mute()
    }

    fun playQuestAbandon() = questAbandonPlayer.start()

    fun playTap() { tapAudioPlayer.playTap() }

    fun playQuestComplete() = questCompletePlayer.start()

    fun playQuestBegin() = questBeginPlayer.start()
}
