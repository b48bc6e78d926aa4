/*
 * Wraps one fixed flag, set at construction, reporting whether games are available.
 */
package com.lorretia.rewards

class GamesAvailability(private val gamesAvailable: Boolean) {
    fun getGamesAvailable() = gamesAvailable
}
