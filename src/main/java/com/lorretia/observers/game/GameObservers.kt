/*
 * Groups two lazily built Int observers for game data and routes each observe call to the matching
 * one, so repeated calls share one LiveData instance per value.
 */
package com.lorretia.observers.game

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class GameObservers(database: DatabaseReference,
                    auth: FirebaseAuth) {

    /**
     * Neither observer is constructed until its observe method is first called.
     */
    private val gameRemainingObserver by lazy { GameRemainingObserver(database, auth) }
    private val gameAsteroidObserver by lazy { GameAsteroidObserver(database, auth) }

    fun observeAsteroidRemaining(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        gameAsteroidObserver.observe(lifecycleOwner, observer)
    }

    fun observeRemaining(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        gameRemainingObserver.observe(lifecycleOwner, observer)
    }
}
