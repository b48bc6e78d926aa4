/*
 * Typed extension properties over SecurePreferences, each bound to one key with a default returned
 * when that key is unset; every setter writes through the androidx edit helper, which applies
 * changes asynchronously unless asked to commit.
 */
package com.lorretia.prefs

import androidx.core.content.edit

typealias AppPreferences = com.securepreferences.SecurePreferences

/**
 * Resets only the sound and coin-flip values; plays, ad counters, rating, first-time and quest
 * values keep what is stored.
 */
fun AppPreferences.clear() {
    soundsEnabled = true
    coinFlipClicks = 0
    coinFlipGoal = 0
}
/**
 * The property value is stored as-is under the key sounds_muted, and the default true is returned
 * on a fresh install.
 */
var AppPreferences.soundsEnabled: Boolean
    get() = getBoolean(
        "sounds_muted",
        true
    )
    set(value) = edit { putBoolean("sounds_muted", value) }

var AppPreferences.coinFlipClicks: Int
    get() = getInt("coin_flip_clicks", 0)
    set(value) = edit { putInt("coin_flip_clicks", value) }

var AppPreferences.coinFlipGoal: Int
    get() = getInt("coin_flip_goal", 0)
    set(value) = edit { putInt("coin_flip_goal", value) }

var AppPreferences.playsCounter: Int
    get() = getInt("plays_counter", 0)
    set(value) = edit { putInt("plays_counter", value) }

/**
 * Uses key game_ads, which is separate from ad_counter_game behind adCounterGame.
 */
var AppPreferences.adCounter: Int
    get() = getInt("game_ads", 0)
    set(value) = edit { putInt("game_ads", value) }

var AppPreferences.adCounterGame: Int
    get() = getInt("ad_counter_game", 0)
    set(value) = edit { putInt("ad_counter_game", value) }

var AppPreferences.didRate: Boolean
    get() = getBoolean("did_rate", false)
    set(value) = edit { putBoolean("did_rate", value) }

var AppPreferences.firstTimePassed: Boolean
    get() = getBoolean("first_passed", false)
    set(value) = edit { putBoolean("first_passed", value) }

var AppPreferences.questReady: Boolean
    get() = getBoolean("quest_complete", false)
    set(value) = edit { putBoolean("quest_complete", value) }
