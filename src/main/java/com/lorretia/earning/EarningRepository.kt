/*
 * Fetches quest and earning information for the player through Firebase callable functions and
 * publishes each result as a ViewState via updateState, inherited from PlayerItemsViewModel.
 * Successful responses are read as maps and unpacked into GetEarnedResponse or Earning. Failures
 * become an ErrorState whose message depends on the kind of exception. Server time is not fetched
 * here; that request is forwarded to the injected ServerTimeFetcher.
 */
package com.lorretia.earning

import com.lorretia.R
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.model2.Earning
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.rewards.GetEarnedResponse
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.SocketTimeoutException

class EarningRepository(
    database: DatabaseReference,
    auth: FirebaseAuth,
    private val mainServerRepository: ServerTimeFetcher
) : PlayerItemsViewModel(database, auth) {



    /**
     * Passes onSuccess straight to fetchServerTime, so the Long it receives comes from that
     * fetcher and not from any earning record.
     */
    fun fetchLastEarnTime(
        onSuccess: (Long) -> Unit
    ) {
        mainServerRepository.fetchServerTime(onSuccess)
    }

    /**
     * Calls "ce" without arguments and unpacks the response map: key isQuestReadyToComplete gives
     * the flag and key a the earned value, and both go into GetEarnedResponse. Unlike
     * checkEarningDetails, no player check comes before this call.
     */
    fun checkQuestCompletion() {
        FirebaseFunctions.getInstance().getHttpsCallable("ce").call()
            .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    if (task.isSuccessful) {
                        val result = task.result?.data as HashMap<*, *>
                        val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean
                        val earned = result["a"] as Int
                        val getEarnedResponse = GetEarnedResponse(
                            isQuestReadyToComplete,
                            earned
                        )
                        updateState(QuestStatusLoaded(getEarnedResponse))
                    } else {
                        // Failures are sorted by exception type. Functions errors are judged by
                        // their details value, timeouts and other I/O errors get the connection
                        // message, and anything else carries the exception itself.
                        val e = task.exception
                        if (e is FirebaseFunctionsException) {

                            val code = e.details
                            // Code 999 is the only code treated as "no quest"; any other functions error code
                            // gets the generic error message.
                            when (code) {
                                999 -> updateState(QuestNotFound())
                                else -> updateState(ErrorState(null, R.string.an_error_occurred))
                            }
                        } else if (e is SocketTimeoutException || e is IOException) {
                            updateState(ErrorState(null, R.string.internet_connection_error))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
                }
            })
    }

    /**
     * Returns without calling when playerId is null. Otherwise it calls "se" and builds Earning
     * from key a read as an Int and key t read as a Long. A failed call publishes the "failed"
     * message rather than the generic one.
     */
    fun checkEarningDetails() {
        if (playerId == null) return
        FirebaseFunctions.getInstance().getHttpsCallable("se").call()
            .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    if (task.isSuccessful) {
                        if (task.isSuccessful) {
                            val result = task.result?.data as HashMap<*, *>
                            val amount = result["a"] as Int
                            val time = result["t"] as Long
                            val earningDetails = Earning(
                                a = amount,
                                t = time
                            )
                            updateState(EarningDetailsLoaded(earningDetails))
                        } else {
                            updateState(ErrorState(null, R.string.an_error_occurred))
                        }
                    } else {
                        updateState(ErrorState(null, R.string.failed))
                    }
                }
            })
    }



    /**
     * QuestNotFound carries no data and separates the 999 case from a general error.
     */
    class QuestStatusLoaded(val questStatus: GetEarnedResponse) : ViewState()

    class QuestNotFound : ViewState()

    class EarningDetailsLoaded(val earningDetails: Earning) : ViewState()

}
