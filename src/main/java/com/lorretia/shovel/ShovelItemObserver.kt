/*
 * Base class for observers that track one player's items in a Firebase Realtime Database, exposed
 * as PlayerLiveData. It reads and clears an item's expiration node at p/<uid>/i/<itemKey>/x.
 * checkIsActive turns that stored value into an ItemState by comparing it with a server time
 * fetched asynchronously. Subclasses attach the live listeners and feed the LiveData.
 */
package com.lorretia.shovel

import com.lorretia.livedata.auth.PlayerLiveData
import com.lorretia.prefs.AppPreferences
import com.lorretia.remote.ServerTimeFetcher
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

abstract class ShovelItemObserver<T>(
    private val mainServerRepository: ServerTimeFetcher,
    protected val database: DatabaseReference,
    protected val sharedPreferences: AppPreferences,
    auth: FirebaseAuth
) : PlayerLiveData<T>(auth) {
    /**
     * Holds one of the companion codes with a matching flag, which is true only for ITEM_ACTIVE.
     */
    class ItemState(val state: Int, val isActive: Boolean)

    // Compares the stored expiration time against the current server time.
    open fun checkIsActive(expirationTime: String?, itemKey: String, callback: ((ItemState) -> Unit)? = null) {
        /**
         * A missing or empty expiration means the item was never started or was cleared, so no
         * server call is made.
         */
        if (expirationTime == null || expirationTime.isEmpty()) {
            callback?.invoke(ItemState(ITEM_NOT_ACTIVE, false))
        } else {
            // The stored string must parse as a decimal Long, or toLong throws. The comparison is
            // strict: with an expiration of 1500, a server time of 1499 is active, while 1500
            // counts as expired.
            mainServerRepository.fetchServerTime { serverTime: Long ->
                if (serverTime < expirationTime.toLong()) {
                    callback?.invoke(ItemState(ITEM_ACTIVE, true))
                } else {
                    callback?.invoke(ItemState(ITEM_EXPIRED, false))
                }
            }
        }
    }

    /**
     * Writes an empty string rather than removing the node, which checkIsActive then reports as
     * ITEM_NOT_ACTIVE. The returned Task lets callers wait for the write.
     */
    protected fun clearExpirationTime(playerUid: String, itemKey: String): Task<Void> {
        return database.child("p")
            .child(playerUid)
            .child("i")
            .child(itemKey)
            .child("x")
            .setValue("")
    }

    /**
     * One-shot read. onComplete receives null when the node does not exist.
     */
    protected fun getExpirationTime(playerUid: String, itemKey: String, onComplete: (expirationTime: String?) -> Unit) {
        database.child("p")
            .child(playerUid)
            .child("i")
            .child(itemKey)
            .child("x")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val expirationTime = dataSnapshot.getValue(String::class.java)
                    onComplete(expirationTime)
                }

                // On cancellation onComplete is not called.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }

    /**
     * Result codes carried in ItemState.state.
     */
    companion object {
        const val ITEM_NOT_ACTIVE = 1
        const val ITEM_ACTIVE = 2
        const val ITEM_EXPIRED = 3
    }
}
