/*
 * Runs quest actions (start, abandon, restart, complete) and chest opening through Firebase
 * callable functions, turning each reply or failure into a ViewState subtype. Each public method
 * builds a map payload, calls a named HTTPS callable and, in its completion listener, casts the
 * untyped result map into model objects before dispatching. startQuest and completeQuest read
 * quest.id, so quest must be assigned before either is called. The other methods take the id or
 * chest type as a parameter. userId is captured once at construction and gates start, abandon and
 * restart, while goldLevel is written only after a successful start.
 */
package com.lorretia.quest.action

import com.lorretia.R
import com.lorretia.model.ChestReward
import com.lorretia.model.Level
import com.lorretia.model.Quest
import com.lorretia.rewards.CoinFlipCompleteResponse
import com.lorretia.rewards.CoinFlipResponse
import com.lorretia.rewards.PurchaseTreasureChestResponse
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.ViewStateViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Each call reports its outcome only through updateState. A call whose guard fails returns without
 * dispatching anything.
 */
class QuestViewModel(auth: FirebaseAuth) : ViewStateViewModel() {

    /**
     * Null when no user is signed in at construction, which makes startQuest, abandonQuest and
     * restartQuest return without calling anything. It is never placed in a payload; it only
     * serves as a guard.
     */
    private val userId: String?
    lateinit var quest: Quest
    /**
     * Holds -1 until a start call succeeds, then the gl value from that reply.
     */
    var goldLevel: Int? = -1


    /**
     * The user is read once here, so signing in after construction does not change userId.
     */
    init {
        val currentUser = auth.currentUser
        userId = currentUser?.uid
    }

    /**
     * The id comes from the quest property rather than a parameter, so quest must already be set
     * or this line throws for an uninitialized lateinit property.
     */
    fun startQuest(selectedViewFlipperIndex: Int) {

        val userId = userId
        val questId = quest.id

        if (userId != null && questId != null) {
            // Title and fee are read when the call is made, not when it returns, so the dispatched
            // state reflects the quest as it was at call time.
            val questTitle = quest.d.n
            val questFee = quest.o.f
            // questKey is the fixed value "p", and questType carries the selected flipper index
            // unchanged.
            val payLoad = hashMapOf(
                    "questKey" to "p",
                    "questId" to questId,
                    "questType" to selectedViewFlipperIndex
            )
            FirebaseFunctions.getInstance().getHttpsCallable("sq")
                    .call(payLoad)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The cast needs a non-null map, so a reply with no data makes this
                            // line throw inside the listener.
                            val result = task.result?.data as HashMap<*, *>
                            // gl must arrive as an Int; any other boxed type makes this cast
                            // throw.
                            val coinFlipResponse = CoinFlipResponse(gl = result["gl"] as Int)
                            // The same gl value is sent as the state's goal and then kept in
                            // goldLevel for later reads.
                            updateState(QuestStartedState(questId, questTitle, questFee, coinFlipResponse.gl, selectedViewFlipperIndex))
                            goldLevel = coinFlipResponse.gl
                        } else {
                            val exception = task.exception
                            if (exception is FirebaseFunctionsException) {
                                // details is untyped and compared by equals, so only an Integer
                                // matches. For example, details 402 gives
                                // QuestPreconditionFailedState, while null or the string "402"
                                // falls through to the generic error message.
                                val errorCode = exception.details
                                if (errorCode == 401) {
                                    updateState(QuestUnauthorizedState())
                                } else if (errorCode == 402) {
                                    updateState(QuestPreconditionFailedState())
                                } else if (errorCode == 403) {
                                    updateState(QuestForbiddenState())
                                } else {
                                    updateState(ErrorState(messageResId = R.string.an_error_occurred))
                                }
                            } else if (exception is SocketTimeoutException || exception is IOException) {
                                updateState(ErrorState(messageResId = R.string.internet_connection_error))
                            } else {
                                updateState(ErrorState(task.exception))
                            }
                        }
                    }
        }
    }

    /**
     * Unlike startQuest, the id and title come from the caller. Every failure is passed on as the
     * raw exception, with no mapping of codes.
     */
    fun abandonQuest(questId: String?, questTitle: String, selectedViewFlipperIndex: Int) {
        val userId = this.userId
        if (userId != null && questId != null) {
            val payLoad = hashMapOf(
                    "questKey" to "p",
                    "questId" to questId,
                    "questType" to selectedViewFlipperIndex
            )
            FirebaseFunctions.getInstance().getHttpsCallable("aq")
                    .call(payLoad)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            updateState(QuestAbandonedState(questTitle, selectedViewFlipperIndex))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
        }
    }

    /**
     * Same payload and flow as abandonQuest, but calls "rq" and reports QuestRestartedState on
     * success.
     */
    fun restartQuest(questId: String?, questTitle: String, selectedViewFlipperIndex: Int) {
        val userId = this.userId
        if (userId != null && questId != null) {
            val payLoad = hashMapOf(
                    "questKey" to "p",
                    "questId" to questId,
                    "questType" to selectedViewFlipperIndex
            )
            FirebaseFunctions.getInstance().getHttpsCallable("rq")
                    .call(payLoad)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            updateState(QuestRestartedState(questTitle, selectedViewFlipperIndex))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
        }
    }

    /**
     * Only the quest id is checked here; userId is not consulted before calling "cq".
     */
    fun completeQuest(selectedViewFlipperIndex: Int) {

        val questId = quest.id

        if (questId != null) {
            val payLoad = hashMapOf(
                    "questKey" to "p",
                    "questId" to questId,
                    "questType" to selectedViewFlipperIndex
            )
            FirebaseFunctions.getInstance().getHttpsCallable("cq")
                    .call(payLoad)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val result = task.result?.data as HashMap<*, *>
                            // The "l" entry must be present and all five of its fields must be
                            // Ints; a missing key makes a cast throw.
                            val levelMap = result["l"] as HashMap<*, *>
                            val level = Level(
                                    gl = levelMap["gl"] as Int,
                                    c = levelMap["c"] as Int,
                                    ch = levelMap["ch"] as Int,
                                    xp = levelMap["xp"] as Int,
                                    g = levelMap["g"] as Int)

                            // Stays null when the reply has no "nl" key or maps it to null, so
                            // QuestCompletedState carries a null newLevel in that case.
                            var newLevel: Level? = null
                            if (result["nl"] != null) {
                                val newLevelMap = result["nl"] as HashMap<*, *>
                                newLevel = Level(
                                        gl = newLevelMap["gl"] as Int,
                                        c = newLevelMap["c"] as Int,
                                        ch = newLevelMap["ch"] as Int,
                                        xp = newLevelMap["xp"] as Int,
                                        g = newLevelMap["g"] as Int)
                            }

                            // The response object is built only to be unpacked on the next line.
                            val coinFlipResponse = CoinFlipCompleteResponse(l = level, nl = newLevel)
                            updateState(QuestCompletedState(coinFlipResponse.l, coinFlipResponse.nl, selectedViewFlipperIndex))

                        } else {
                            val exception = task.exception
                            if (exception is SocketTimeoutException || exception is IOException) {
                                updateState(ErrorState(messageResId = R.string.internet_connection_error))
                            } else {
                                updateState(ErrorState(task.exception))
                            }
                        }

                    }
        }
    }

    /**
     * No guard applies here, and a null chestType is sent as-is in the payload.
     */
    fun openChest(chestType: Int?) {

        val payLoad = hashMapOf("chestType" to chestType)

        FirebaseFunctions.getInstance().getHttpsCallable("ptc")
                .call(payLoad)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val result = task.result?.data as HashMap<*, *>
                        // treasureReward must be a list whose elements are maps with a Number
                        // under "a" and Strings under "i" and "n". Any other shape throws in the
                        // mapping below.
                        val rewards = result["treasureReward"] as ArrayList<Any>
                        val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean
                        val purchaseTreasureChestResponse = PurchaseTreasureChestResponse(rewards, isQuestReadyToComplete)
                        val rewardList = ArrayList<ChestReward>()

                        purchaseTreasureChestResponse.treasureReward
                                .mapTo(rewardList) {
                                    val treasureChestReward = it as HashMap<*, *>
                                    ChestReward(
                                            a = treasureChestReward["a"] as Number,
                                            i = treasureChestReward["i"] as String,
                                            n = treasureChestReward["n"] as String)
                                }
                        // A null chestType is reported as 0 in the state, while the server
                        // received null.
                        updateState(RewardsReadyState(rewardList, chestType
                                ?: 0,
                                purchaseTreasureChestResponse.isQuestReadyToComplete))

                    } else {
                        val exception = task.exception
                        if (exception is FirebaseFunctionsException) {
                            val errorCode = exception.details
                            // Code 203 leaves the current state untouched, so observers see no
                            // change at all.
                            if (errorCode == 203) {
                                // No state is dispatched for this code
                            } else if (errorCode == 500) {
                                updateState(ErrorState(messageResId = R.string.an_error_occurred))
                            } else {
                                // Other function error codes pass the exception's cause rather
                                // than the exception itself.
                                updateState(ErrorState(exception.cause))
                            }
                        } else if (exception is SocketTimeoutException || exception is IOException) {
                            updateState(ErrorState(messageResId = R.string.internet_connection_error))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }

                }
    }

    /**
     * goal carries the gl value from the start reply.
     */
    data class QuestStartedState(val questId: String, val questTitle: String, val questFee: Double, val goal: Int, val questType: Int) : ViewState()
    data class QuestAbandonedState(val questTitle: String, val questType: Int) : ViewState()
    data class QuestRestartedState(val questTitle: String, val questType: Int) : ViewState()
    data class QuestCompletedState(val level: Level?, val newLevel: Level?, val questType: Int) : ViewState()
    /**
     * The three classes below are not data classes, so two instances compare by identity only.
     */
    class QuestUnauthorizedState : ViewState()
    class QuestPreconditionFailedState : ViewState()
    class QuestForbiddenState : ViewState()
    /**
     * readyToComplete mirrors the server's isQuestReadyToComplete flag, and rewards keeps the
     * server's order.
     */
    class RewardsReadyState(val rewards: ArrayList<ChestReward>, val chestType: Int, val readyToComplete: Boolean) : ViewState()

}
