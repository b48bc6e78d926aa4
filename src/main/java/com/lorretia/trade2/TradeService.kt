/*
 * Reads one player's records from the realtime database and reports each outcome as a ViewState
 * through updateState from PlayerItemsViewModel. checkOfferedItem reads how much of one
 * collectible the player holds. Only when that is enough does it hand off to checkCrystalBalance,
 * so a passing chain ends in CrystalsSufficient and a failing one in InsufficientBalance or
 * ErrorState. createOffer stands apart: it reads the whole trade list once, derives the next post
 * number and posts the offer through the callable function "pt". Nothing here makes createOffer
 * wait for the checks, so a caller that wants them must act on CrystalsSufficient first.
 */
package com.lorretia.trade2

import com.lorretia.R
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Each check ends in exactly one emitted ViewState, or in none when playerId is null or the crystal
 * or username value is null; an unheld offered item counts as none held.
 */
class TradeService(database: DatabaseReference, auth: FirebaseAuth) : PlayerItemsViewModel(database, auth) {

    /**
     * Emitted by loadUsername with the value read from the player's "d"/"u" node.
     */
    class UsernameLoaded(val username: String) : ViewState()
    /**
     * Final state of a passing check chain; only checkCrystalBalance emits it.
     */
    class CrystalsSufficient() : ViewState()
    /**
     * Emitted only when the "pt" call completes successfully.
     */
    class OfferCreated : ViewState()
    /**
     * reason is the literal "Collectibles" from checkOfferedItem or "CRYSTALS" from
     * checkCrystalBalance, so consumers must match its exact case.
     */
    class InsufficientBalance(val reason: String) : ViewState()

    // Compares the player's amount of the offered collectible with the required amount
    fun checkOfferedItem(offeredItem: String, requiredAmount: Int) {
        playerId?.let {
            // Read once with addListenerForSingleValueEvent, so later changes to the amount do not
            // run the check again.
            database.child("p").child(it).child("c").child(offeredItem).child("a")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            // A cancelled read, for example one refused by database rules, ends
                            // the chain with an ErrorState.
                            updateState(ErrorState(error.toException()))
                        }
                        override fun onDataChange(snapshot: DataSnapshot) {
                            (snapshot.value ?: 0).let {
                                // The value is parsed through its string form, so a stored number
                                // 3 becomes "3" and then 3. With requiredAmount 5 that gives
                                // InsufficientBalance("Collectibles"), while requiredAmount 3
                                // passes on. A missing node becomes 0, so requiredAmount 0 still
                                // passes.
                                val balance = it.toString().toInt()
                                // This branch emits nothing itself; the outcome comes from
                                // checkCrystalBalance, which looks up playerId again.
                                if(balance >= requiredAmount) checkCrystalBalance()
                                else updateState(InsufficientBalance("Collectibles"))
                            }
                        }
                    })
        }
    }

    // At least 100 crystals are required to post a trade
    fun checkCrystalBalance() {
        playerId?.let {
            // The crystal amount is read once from the player's "w"/"g"/"a" path.
            database.child("p").child(it).child("w").child("g").child("a")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            updateState(ErrorState(error.toException()))
                        }
                        override fun onDataChange(snapshot: DataSnapshot) {
                            snapshot.value?.let {
                                val balance = it.toString().toInt()
                                val fee = 100
                                // Example: a stored 99 gives InsufficientBalance("CRYSTALS"),
                                // while 100 or more gives CrystalsSufficient.
                                if(balance >= fee) updateState(CrystalsSufficient())
                                else updateState(InsufficientBalance("CRYSTALS"))
                            }
                        }
                    })
        }
    }

    fun createOffer(
            offeredAmount: Int,
            offeredItem: String,
            requestedAmount: Int,
            requestedItem: String
    ) {
        // Unlike the other methods this does not use playerId, and it loads every child of "t" to
        // find the last key.
        database.child("t").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The new post number follows the key of the last existing trade
                val newPostNumber =
                        if(snapshot.value != null) {
                            // The last child's key must parse as an Int. A last key "41" gives the
                            // new post 42, and an empty list starts at 0. key!! holds because
                            // every child of a snapshot has a key.
                            snapshot.children.last().key!!.toInt() + 1
                        } else 0

                // These five entries are the request fields that the "pt" callable receives.
                val request = hashMapOf(
                        "postNumber" to newPostNumber,
                        "offeredItem" to offeredItem,
                        "offeredAmount" to offeredAmount,
                        "requestedItem" to requestedItem,
                        "requestedAmount" to requestedAmount
                )
                FirebaseFunctions.getInstance().getHttpsCallable("pt").call(request).addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        // Branches are tried in order, so a successful task never reaches the
                        // exception checks, and a FirebaseFunctionsException is handled before the
                        // network tests.
                        when {
                            task.isSuccessful -> updateState(OfferCreated())
                            task.exception is FirebaseFunctionsException -> {
                                // Detail 203 shows the not-enough-gold message and 210 the
                                // not-enough-badges message. Any other detail passes the exception on.
                                when((task.exception as FirebaseFunctionsException).details) {
                                    203 -> updateState(ErrorState(messageResId = R.string.not_enough_gold))
                                    210 -> updateState(ErrorState(messageResId = R.string.not_enough_badges))
                                    else -> updateState(ErrorState(task.exception))
                                }
                            }
                            // Timeouts and other I/O failures both map to the connection message
                            // instead of the raw exception.
                            task.exception is SocketTimeoutException || task.exception is IOException -> updateState(ErrorState(messageResId = R.string.internet_connection_error))
                            else -> updateState(ErrorState(task.exception))
                        }
                    }
                })
            }
            // A cancelled read of "t" ends here without calling updateState.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun loadUsername() {
        playerId?.let {
            database.child("p").child(it).child("d").child("u").addListenerForSingleValueEvent(object :
                    ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    updateState(ErrorState(error.toException()))
                }
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.value?.let {
                        // The as cast expects a String; any other stored type throws here instead
                        // of emitting a state.
                        val username = it as String
                        updateState(UsernameLoaded(username))
                    }
                }
            })
        }
    }
}
