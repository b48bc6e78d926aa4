/*
 * Backs the main screen by calling Firebase callable functions for level rewards, treasure
 * rewards, level stats and video rewards. It also reads the signed-in player's record from the
 * Realtime Database and starts billing through BillingHelper. Results that the screen needs go out
 * as ViewState objects through updateState. The level-reward and video-reward calls ignore their
 * replies. claimLevelReward relies on fetchPlayer and only calls its function once the player
 * record has been read.
 */
package com.lorretia.view.main

import android.content.Context
import com.lorretia.R
import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.core.helper.billing.EmptyConsumeListener
import com.lorretia.prefs.AppPreferences
import com.lorretia.model.ChestReward
import com.lorretia.model2.OnLevelUp
import com.lorretia.model2.Player
import com.lorretia.rewards.GetBuryGoldRewardResponse
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.SessionViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

class MainViewModel(
    private val inAppBillingHelper: BillingHelper,
    private val mainServerRepository: ServerTimeFetcher,
    sharedPreferences: AppPreferences,
    database: DatabaseReference,
    auth: FirebaseAuth
) : SessionViewModel(
    sharedPreferences, database, auth
) {

    /**
     * Player records live under the database child "p".
     */
    private val playersRef = database.child("p")
    /**
     * Taken once at construction. If no user is signed in it is null, and fetchPlayer then neither
     * reads nor calls its callback.
     */
    private val playerId = auth.currentUser?.uid

    fun claimLevelReward(level: Int) {
        // The function is called only when the player's nested r.r value is non-empty. Level 10 is
        // sent as "x" and any other level as its decimal text, so 3 becomes "3".
        fetchPlayer { player ->
            if (player?.r?.r?.isNotEmpty() == true) {
                val data = hashMapOf(
                    "level" to if (level == 10) "x" else level.toString(),
                    "referrer" to player.r.r.toString()
                )
                FirebaseFunctions.getInstance().getHttpsCallable("rw")
                    .call(data)
                    .addOnCompleteListener { }
            }
        }
    }

    fun fetchTreasureReward() {
        FirebaseFunctions.getInstance().getHttpsCallable("bgr")
            .call()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    val response = it.result?.data as HashMap<*, *>
                    // The reply holds a list under "treasureReward", and each element is a map
                    // with amount "a", icon "i" and currency name "n".
                    val rawBuryGoldRewards = response["treasureReward"] as ArrayList<*>
                    val isQuestReadyToComplete = response["isQuestReadyToComplete"] as Boolean
                    val getBuryGoldRewardResponse =
                        GetBuryGoldRewardResponse(rawBuryGoldRewards, isQuestReadyToComplete)
                    val buryGoldRewards = arrayListOf<ChestReward>()

                    getBuryGoldRewardResponse.treasureReward.forEach {
                        it as HashMap<*, *>
                        // The amount is cast to Number rather than Int, so any numeric type the
                        // function returns is accepted.
                        val amount = it["a"] as Number
                        val icon = it["i"] as String
                        val currencyName = it["n"] as String
                        buryGoldRewards.add(ChestReward(amount, icon, currencyName))
                    }
                    updateState(
                        GetBuryGoldRewardState(
                            buryGoldRewards,
                            getBuryGoldRewardResponse.isQuestReadyToComplete
                        )
                    )
                } else {
                    val e = it.exception
                    when {
                        e is FirebaseFunctionsException -> {
                            // The details value 408 gives TimeoutState, 218 gives
                            // NotAvailableState, and any other value gives the generic error
                            // message.
                            when (e.details) {
                                408 ->
                                    updateState(TimeoutState())
                                218 ->
                                    updateState(NotAvailableState())
                                else ->
                                    updateState(ErrorState(messageResId = R.string.an_error_occurred))
                            }
                        }
                        // This check comes before the broader IOException branch, yet both show
                        // the same connection message.
                        e is SocketTimeoutException -> updateState(
                            ErrorState(
                                messageResId = R.string.internet_connection_error
                            )
                        )
                        e is IOException -> updateState(ErrorState(messageResId = R.string.internet_connection_error))
                        else ->
                            updateState(ErrorState(it.exception))
                    }
                }
            }
    }

    /**
     * The record is read once, not observed. A missing record makes getValue return null, which
     * goes to the callback. A cancelled read reports an ErrorState and never calls the callback.
     */
    fun fetchPlayer(onPlayerFetched: (Player?) -> Unit) {
        playerId?.let {
            // Player records are keyed by the first 10 characters of the user id
            playersRef.child(it.take(10)).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    updateState(ErrorState(databaseError.toException()))
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val player = dataSnapshot.getValue(Player::class.java)
                    onPlayerFetched.invoke(player)
                }
            })
        }
    }

    /**
     * The server time request is handed to the repository, and the callback goes unchanged.
     */
    fun fetchServerTime(onSuccess: (Long) -> Unit) {
        mainServerRepository.fetchServerTime(onSuccess)
    }

    fun fetchLevelStats() {
        FirebaseFunctions.getInstance().getHttpsCallable("lvl")
            .call()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    if (it.isSuccessful) {
                        val response = it.result?.data as HashMap<*, *>
                        // The reply values under "g", "pht" and "l" go to OnLevelUp in that order,
                        // each cast to Int.
                        val levelUp = OnLevelUp(
                            response["g"] as Int,
                            response["pht"] as Int,
                            response["l"] as Int
                        )
                        updateState(LevelUpState(levelUp))
                    } else {
                        updateState(
                            ErrorState(messageResId = R.string.an_error_occurred)
                        )
                    }
                } else {
                    // Any failed call gives the "failed" message here, without checking the
                    // exception type as the other calls do.
                    updateState(ErrorState(messageResId = R.string.failed))
                }
            }
    }

    fun showBillingFlow(context: Context) {
        // Only errors are handled here; the resource id from the listener, which may be null, is
        // forwarded into ErrorState.
        inAppBillingHelper.connectAndConsume(context, object : EmptyConsumeListener() {
            override fun onError(messageResId: Int?) {
                updateState(ErrorState(messageResId = messageResId))
            }
        })
    }

    fun claimVideoReward() {
        // The call is sent and its outcome is ignored, so no state is emitted.
        FirebaseFunctions.getInstance().getHttpsCallable("rv")
            .call()
            .addOnCompleteListener { }
    }

    /**
     * Both states are emitted only by fetchTreasureReward, for the details values 408 and 218.
     */
    class TimeoutState : ViewState()
    class NotAvailableState : ViewState()

    /**
     * Emitted by fetchLevelStats after a successful reply is parsed.
     */
    class LevelUpState(val onLevelUp: OnLevelUp) : ViewState()
    /**
     * As a data class, two states with equal reward lists and flags compare equal.
     */
    data class GetBuryGoldRewardState(
        val buryGoldRewards: ArrayList<ChestReward>,
        val isQuestReadyToComplete: Boolean
    ) : ViewState()
}
