package com.lorretia.profile

import com.lorretia.R
import com.lorretia.base.ViewStateViewModel
import com.lorretia.rewards.BuryGoldResponse
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Asks the server to bury gold and delivers the result as a view state.
 */
class GoldBuryViewModel : ViewStateViewModel() {

    fun buryGold(goldToBury: Int) {
        // The key name must match the parameter the "bg" callable reads.
        val data: HashMap<String, Int> = hashMapOf("goldToBury" to goldToBury)

        FirebaseFunctions.getInstance()
            .getHttpsCallable("bg")
            .call(data)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    // A result that is not a map, or lacks a Boolean isQuestReadyToComplete,
                    // throws here instead of producing a state.
                    val result = task.result?.data as HashMap<*, *>
                    val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean

                    updateState(ReadyResult(goldToBury, BuryGoldResponse(isQuestReadyToComplete)))
                } else {
                    val exception = task.exception

                    if (exception is FirebaseFunctionsException) {

                        // The error code is carried in the exception details.
                        when(exception.details) {
                            // Error codes are matched against the Int values carried in details.
                            // Any other code passes the exception on, as other errors do.
                            204 -> {
                                updateState(QuestUnavailableResult())
                            }
                            203 -> {
                                updateState(NotEnoughGoldResult(R.string.not_enough_gold_bury_desc))
                            }
                            216 -> {
                                updateState(QuestNotReadyResult())
                            }
                            else -> updateState(ErrorState(exception))
                        }
                    } else {
                        /**
                         * If still nothing, this could be an
                         * IOException
                         */

                        if (exception is SocketTimeoutException || exception is IOException)
                            // Network failures get a fixed connection message. Other errors pass
                            // the exception on unchanged.
                            updateState(ErrorState(messageResId = R.string.internet_connection_error)) else
                            updateState(ErrorState(task.exception))
                    }
                }
            }
    }

    /***********************************************************************************************
     * Result View States
     **********************************************************************************************/

    class ReadyResult(
        goldToBury: Int,
        val response: BuryGoldResponse,
    ) : ViewState()

    /**
     * Carries a string resource id for the message to show.
     */
    class NotEnoughGoldResult(val messageId: Int) : ViewState()
    class QuestNotReadyResult() : ViewState()
    class QuestUnavailableResult() : ViewState()
}
