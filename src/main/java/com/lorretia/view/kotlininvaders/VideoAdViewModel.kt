/*
 * Asks a Firebase callable function for a video-ad reward and turns its reply or failure into a
 * view state through updateState. It also keeps a persisted ad counter in AppPreferences.
 * incrementAdCounter raises that counter, and consumeAdEligibility reports whether at least two
 * were recorded, clearing it when they were. Together they allow an ad on every second increment.
 */
package com.lorretia.view.kotlininvaders

import com.lorretia.R
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.adCounter
import com.lorretia.model.VideoAdReward
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.home.RewardsViewModel.VideoAdLimitState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

class VideoAdViewModel(
    database: DatabaseReference,
    auth: FirebaseAuth,
    private val sharedPreferences: AppPreferences
) : PlayerItemsViewModel(database, auth) {

    /**
     * Sends clearAdsCount as "quantity". The result is never returned: success and every failure
     * are reported only through updateState.
     */
    fun requestVideoAdReward(clearAdsCount: Int) {
        // The callable receives a single map entry, with the count under the key "quantity".
        val data = hashMapOf("quantity" to clearAdsCount)
        FirebaseFunctions.getInstance().getHttpsCallable("ppr")
            .call(data)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    // A successful reply is read as a map with the reward amount under "a", the
                    // currency name under "n" and a quest flag under "isQuestReadyToComplete".
                    val result = it.result?.data as HashMap<*, *>
                    val amount = result["a"] as Int
                    val currencyName = result["n"] as String
                    val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean
                    val videoAdReward =
                        VideoAdReward(amount, currencyName, isQuestReadyToComplete)
                    updateState(VideoAdRewardState(videoAdReward))
                } else {
                    val e = it.exception
                    when {
                        e is FirebaseFunctionsException -> {
                            // Only the function error's details value 220 is turned into
                            // VideoAdLimitState; any other details value gives the generic error
                            // message.
                            when (e.details) {
                                220 ->
                                    updateState(VideoAdLimitState())
                                else ->
                                    updateState(ErrorState(messageResId = R.string.an_error_occurred))
                            }
                        }
                        // SocketTimeoutException is an IOException, so both branches give the same
                        // connection-error message; any other exception is passed on as is.
                        e is SocketTimeoutException -> updateState(ErrorState(messageResId = R.string.internet_connection_error))
                        e is IOException -> updateState(ErrorState(messageResId = R.string.internet_connection_error))
                        else ->
                            updateState(ErrorState(it.exception))
                    }
                }
            }

    }

    /**
     * Carries the parsed reward to observers after a successful call.
     */
    class VideoAdRewardState(val videoAdReward: VideoAdReward) : ViewState()

    /**
     * Reads, increments and writes back the stored counter; nothing here caps it.
     */
    fun incrementAdCounter() {
        var adCounter = sharedPreferences.adCounter
        adCounter++
        sharedPreferences.adCounter = adCounter
    }

    /**
     * Counter 0 or 1 returns false and leaves it unchanged; counter 2 or more returns true and
     * resets it to 0.
     */
    fun consumeAdEligibility(): Boolean {
        return when {
            sharedPreferences.adCounter < 2 -> false
            else -> {
                sharedPreferences.adCounter = 0
                true
            }
        }
    }
}
