/*
 * Runs referral rewards through callables. claimReward sends a reward name and amount to crr and
 * turns the reply into RewardClaimed, and fetchRewardConfig calls rc and reports only success or
 * failure.
 */
package com.lorretia.referral

import com.lorretia.R
import com.lorretia.model2.ReferralReward
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.PlayerItemsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions

class ReferralViewModel(database: DatabaseReference, auth: FirebaseAuth) : PlayerItemsViewModel(database, auth) {

    fun claimReward(reward: String, amount: Int) {
        val data = hashMapOf("reward" to reward, "amount" to amount)
        FirebaseFunctions.getInstance()
            .getHttpsCallable("crr")
            .call(data)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A reply that is not a map, or whose g or xp is not an Int, throws here
                    // instead of producing a state.
                    val result = task.result?.data as HashMap<*, *>
                    val crystals = result["g"] as Int
                    val xp = result["xp"] as Int
                    // g fills the first argument: a reply of g 5 and xp 20 gives ReferralReward(5,
                    // 20).
                    updateState(RewardClaimed(ReferralReward(crystals, xp)))
                } else updateState(ErrorState(messageResId = R.string.an_error_occurred))
            }
    }

    /**
     * Nothing from the reply is read. Failure drops the exception and shows the generic message,
     * as in claimReward.
     */
    fun fetchRewardConfig() {
        FirebaseFunctions.getInstance()
            .getHttpsCallable("rc")
            .call()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) updateState(ConfigLoaded())
                else updateState(ErrorState(messageResId = R.string.an_error_occurred))
            }
    }

    class RewardClaimed(val referralReward: ReferralReward) : ViewState()

    class ConfigLoaded : ViewState()
}
