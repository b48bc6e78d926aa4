/*
 * Calls a Firebase callable function with no arguments and turns its reply into a list of
 * ChestReward plus a quest-ready flag, or into an error callback. The class holds no state:
 * results reach the caller only through onSuccess, onNotEnoughStickersError or onGeneralError,
 * invoked from the Task completion listener, which runs on the main thread.
 */
package com.lorretia.patch.badges

import com.lorretia.R
import com.lorretia.model.ChestReward
import com.lorretia.rewards.ClaimPatchBadgeResponse
import com.lorretia.state.ErrorState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.SocketTimeoutException

class TreasureRewardLoader {

  fun loadTreasureRewards(
    onSuccess: (treasureRewards: ArrayList<ChestReward>, isQuestReadyToComplete: Boolean) -> Unit,
    onNotEnoughStickersError: () -> Unit,
    onGeneralError: (error: ErrorState) -> Unit
  ) {
    FirebaseFunctions.getInstance()
      .getHttpsCallable("rpb")
      .call()
      .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
        override fun onComplete(task: Task<HttpsCallableResult>) {
          if (task.isSuccessful) {

            // The reply must be a map whose treasureReward entry is a list and whose
            // isQuestReadyToComplete entry is a Boolean; any other shape throws here.
            val result = task.result?.data as HashMap<*, *>

            val patchBadgeResponse = ClaimPatchBadgeResponse(
              result["treasureReward"] as ArrayList<*>,
              result["isQuestReadyToComplete"] as Boolean
            )

            // The list keeps the server's order, and an empty treasureReward array still reaches
            // onSuccess as an empty list.
            val treasureRewards = ArrayList<ChestReward>()
            patchBadgeResponse
              .treasureReward
              .forEach { rewards ->
                val reward = rewards as HashMap<*, *>
                // Each entry must be a map holding a Number under "a" and Strings under "i" and
                // "n"; an entry of another shape stops the loop with a cast exception.
                treasureRewards.add(
                  ChestReward(
                    reward["a"] as Number,
                    reward["i"] as String,
                    reward["n"] as String
                  )
                )
              }

            onSuccess(treasureRewards, patchBadgeResponse.isQuestReadyToComplete)
          } else {
            val exception = task.exception

            when (exception) {
              is FirebaseFunctionsException -> {
                // details 210: not enough stickers
                when (exception.details) {
                  // Code 210 goes to the dedicated sticker callback, any other to onGeneralError.
                  210 -> onNotEnoughStickersError()
                  else -> onGeneralError(ErrorState(exception))
                }
              }
              is SocketTimeoutException -> {
                // Timeouts and other IOExceptions take separate branches but produce the same
                // connection-error message.
                onGeneralError(ErrorState(messageResId = R.string.internet_connection_error))
              }
              is IOException -> {
                onGeneralError(ErrorState(messageResId = R.string.internet_connection_error))
              }
              else -> {
                // Failures that are neither function nor IO errors pass the raw exception to
                // onGeneralError.
                onGeneralError(ErrorState(task.exception))
              }
            }
          }
        }
      })
  }

}
