/*
 * A single entry point for the shovel's four streams. Amount and expiration time come from
 * database listeners in AmountObserver and ExpirationTimeObserver. Buried-gold rewards and a
 * boolean state are in-memory holders that change only through updateBuryGold and updateState.
 * Each child is built lazily on first use, so a database listener is created only for a stream
 * someone observes.
 */
package com.lorretia.shovel.observer

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.shovel.ShovelItemObserver
import com.lorretia.prefs.AppPreferences
import com.lorretia.model.ChestReward
import com.lorretia.remote.ServerTimeFetcher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import java.util.ArrayList

class ShovelObserver(
    mainServerRepository: ServerTimeFetcher,
    database: DatabaseReference,
    auth: FirebaseAuth,
    sharedPreferences: AppPreferences
) : ShovelItemObserver<Long>(mainServerRepository, database, sharedPreferences, auth) {
    /**
     * The constructor parameters are captured here, so every child shares the same database, auth,
     * server-time source and preferences.
     */
    private val expirationTimeObserver by lazy {
        ExpirationTimeObserver(mainServerRepository, database, auth, sharedPreferences)
    }
    private val amountObserver by lazy {
        AmountObserver(mainServerRepository, database, auth, sharedPreferences)
    }
    private val buryGoldObserver: BuryGoldObserver by lazy {
        BuryGoldObserver()
    }
    private val stateObserver: StateObserver by lazy {
        StateObserver()
    }

    /**
     * Database-backed. Each call attaches a listener tied to lifecycleOwner.
     */
    fun observeAmount(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        amountObserver.observe(lifecycleOwner, observer)
    }

    fun observeBuryGold(lifecycleOwner: LifecycleOwner, observer: Observer<ArrayList<ChestReward>>) {
        buryGoldObserver.observe(lifecycleOwner, observer)
    }

    /**
     * Database-backed. Each call attaches another listener to the expiration node.
     */
    fun observeExpirationTime(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        expirationTimeObserver.observe(lifecycleOwner, observer)
    }

    fun observeState(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        stateObserver.observe(lifecycleOwner, observer)
    }

    /**
     * Pushes rewards to observers registered through observeBuryGold. Nothing here reads the
     * database.
     */
    fun updateBuryGold(rewards: ArrayList<ChestReward>) {
        buryGoldObserver.update(rewards)
    }

    /**
     * Sets the value seen by observeState observers.
     */
    fun updateState(value: Boolean) {
        stateObserver.update(value)
    }
}
