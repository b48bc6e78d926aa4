/*
 * Sends a reward claim to a Firebase callable function, turns its completion into view states, and
 * keeps a small ad counter in preferences. claimVideoAdReward passes the quantity to the callable
 * and, on success, builds a VideoAdReward from the returned map; on failure it picks a limit state
 * or an ErrorState. Every result is published through updateState, which comes from
 * PlayerItemsViewModel. nextAdCount and resetAdCountIfFull share the stored adCounterGame value:
 * the first increments it, and the second clears it once it equals 2.
 */
package com.lorretia.minigame.asteroid

import com.lorretia.R
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.adCounterGame
import com.lorretia.model.VideoAdReward
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.home.RewardsViewModel.VideoAdLimitState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.SocketTimeoutException

class VideoAdRewardViewModel(
  database: DatabaseReference,
  auth: FirebaseAuth,
  private val sharedPreferences: AppPreferences,
  mainServerRepository: ServerTimeFetcher
): PlayerItemsViewModel(database, auth) {

  /**
   * Every outcome, success or failure, reaches observers only through updateState when the call
   * completes.
   */
  fun claimVideoAdReward(quantity: Int) {
    val data = hashMapOf(
      "quantity" to quantity
    )

    FirebaseFunctions.getInstance()
      .getHttpsCallable("ar")
      .call(data)
      .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
      override fun onComplete(task: Task<HttpsCallableResult>) {

        if (task.isSuccessful) {

          // The casts here and below expect a map holding an Int under "a", a String under "n" and
          // a Boolean flag. A missing key or another type throws inside the listener, so no state
          // update is made.
          val result = task.result?.data as HashMap<*, *>

          val videoAdReward = VideoAdReward(
            result["a"] as Int,
            result["n"] as String,
            result["isQuestReadyToComplete"] as Boolean
          )
          updateState(VideoAdRewardResult(videoAdReward))
        } else {
          val exception = task.exception

          // Function errors are tested before network errors. Only a details value of 220 gives
          // VideoAdLimitState; any other details, null included, gives the generic message.
          if (exception is FirebaseFunctionsException) {
            // details 220: video ad limit reached
            when (exception.details) {
              220 -> updateState(VideoAdLimitState())
              else -> updateState(ErrorState(messageResId = R.string.an_error_occurred))
            }
          } else if (exception is SocketTimeoutException || exception is IOException) {
            updateState(ErrorState(messageResId = R.string.internet_connection_error))
          } else {
            // Any other failure hands the raw exception to ErrorState instead of a message
            // resource.
            updateState(ErrorState(task.exception))
          }
        }
      }
    })
  }

  class VideoAdRewardResult(
    val videoAdReward: VideoAdReward
  ): ViewState()

  // returns the current ad count and increments the stored one
  fun nextAdCount(): Int {
    /**
     * Example: a stored 1 returns 1 and leaves 2 behind, which resetAdCountIfFull then treats as
     * full.
     */
    val current = sharedPreferences.adCounterGame
    sharedPreferences.adCounterGame = current + 1
    return current
  }

  //return true if ad count is complete
  fun resetAdCountIfFull(): Boolean {
    // Only an exact 2 counts as full; a count already past 2 is left unchanged and this returns
    // false.
    return if (sharedPreferences.adCounterGame == 2) {
      sharedPreferences.adCounterGame = 0
      true
    } else {
      false
    }
  }
}
