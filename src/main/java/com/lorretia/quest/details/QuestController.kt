/*
 * Runs quest actions by calling Firebase callable functions and turning each asynchronous result
 * into a ViewState passed to the inherited updateState. Every quest call sends the same
 * three-entry map: the quest id, the key "p" and the type 2. On failure, completeQuest and
 * submitQuest map network errors to a fixed message, while abandonQuest and restartQuest pass the
 * exception on as it is. Counters kept in AppPreferences are read and changed synchronously, and
 * server-time requests go to ServerTimeFetcher.
 */
package com.lorretia.quest.details

import com.lorretia.R
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.coinFlipClicks
import com.lorretia.prefs.coinFlipGoal
import com.lorretia.prefs.playsCounter
import com.lorretia.model.Level
import com.lorretia.model.Quest
import com.lorretia.rewards.CoinFlipCompleteResponse
import com.lorretia.rewards.CoinFlipResponse
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.quests.ui.QuestsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * [QuestsViewModel] subclass responsible for submitting a quest
 */
class QuestController(
    database: DatabaseReference,
    auth: FirebaseAuth,
    sharedPreferences: AppPreferences,
    private val mainServerRepository: ServerTimeFetcher
) : QuestsViewModel(
    database,
    auth,
    sharedPreferences
) {

    /**
     * Must be assigned before completeQuest or submitQuest runs, because reading a lateinit
     * property earlier throws UninitializedPropertyAccessException.
     */
    lateinit var quest: Quest

    fun abandonQuest(questId: String?, questTitle: String) {
        // Nothing is sent and no state is emitted when either userId or questId is null, so the
        // caller gets no feedback in that case.
        userId?.let { userId ->
            questId?.let { questId ->
                val body = HashMap<String, Any>()
                body.put("questId", questId)
                body.put("questKey", "p")
                body.put("questType", 2)
                // Returns at once; the state update happens later in the listener, and questTitle
                // is carried into the success state.
                FirebaseFunctions.getInstance().getHttpsCallable("aq").call(body).addOnCompleteListener {
                    if (it.isSuccessful) {
                        updateState(QuestAbandonedState(questTitle))
                    } else {
                        updateState(ErrorState(it.exception))
                    }
                }
            }
        }
    }

    fun completeQuest() {
        // Does nothing when the quest has no id.
        quest.id?.let { questId ->
            val body = HashMap<String, Any>()
            body.put("questId", questId)
            body.put("questKey", "p")
            body.put("questType", 2)
            FirebaseFunctions.getInstance().getHttpsCallable("cq").call(body)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Expects the data to be a map whose "l" entry is itself a map of Int
                        // values under "gl", "c", "xp" and "g"; a missing or differently typed
                        // entry makes a cast throw inside the listener.
                        val result = task.result?.data as HashMap<*, *>
                        val level = result["l"] as HashMap<*, *>
                        // The third and fifth Level arguments are fixed at 0 and 0.0 rather than
                        // read from the response.
                        val qLevel = Level(
                            level["gl"] as Int,
                            level["c"] as Int,
                            0,
                            level["xp"] as Int,
                            0.0,
                            level["g"] as Int
                        )
                        // The cast is nullable, so "nl" may be absent; qnLevel then stays null and
                        // reaches QuestLoadedState as a null nextLevel.
                        val nLevel = result["nl"] as HashMap<*, *>?
                        var qnLevel: Level? = nLevel?.let {
                            Level(
                                it["gl"] as Int,
                                it["c"] as Int,
                                0,
                                it["xp"] as Int,
                                0.0,
                                it["g"] as Int
                            )
                        }
                        val response = CoinFlipCompleteResponse(qLevel, qnLevel)
                        updateState(
                            QuestLoadedState(
                                response.l,
                                response.nl
                            )
                        )
                    } else {
                        // Any IOException, timeouts included, shows the connection message; every
                        // other failure passes its exception into ErrorState.
                        if (task.exception is SocketTimeoutException || task.exception is IOException) {
                            updateState(ErrorState(null, R.string.internet_connection_error))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
                }
        }
    }

    /**
     * Returns the stored coinFlipClicks value, and getEnergy returns coinFlipGoal, so each
     * reflects what incrementCoins, resetCoins or setEnergy last wrote.
     */
    fun getCoins(): Int {
        return sharedPreferences.coinFlipClicks
    }

    fun getEnergy(): Int {
        return sharedPreferences.coinFlipGoal
    }

    fun observeCurrentDate(onSuccess: (Long) -> Unit) {
        // The callback goes straight to ServerTimeFetcher, which decides when and how often it
        // runs.
        mainServerRepository.fetchServerTime(onSuccess)
    }

    fun incrementCoins() {
        // Read, add one, write back: a stored 3 becomes 4.
        sharedPreferences.coinFlipClicks = sharedPreferences.coinFlipClicks + 1
    }

    fun incrementLives() {
        // Changes only playsCounter; the value returned by getCoins stays the same.
        sharedPreferences.playsCounter = sharedPreferences.playsCounter + 1
    }

    fun restartQuest(questId: String?, questTitle: String) {
        userId?.let { userId ->
            questId?.let { questId ->
                val body = HashMap<String, Any>()
                body.put("questId", questId)
                body.put("questKey", "p")
                body.put("questType", 2)
                // On success emits QuestRestartedState with questTitle.
                FirebaseFunctions.getInstance().getHttpsCallable("rq").call(body).addOnCompleteListener {
                    if (it.isSuccessful) {
                        updateState(QuestRestartedState(questTitle))
                    } else {
                        updateState(ErrorState(it.exception))
                    }
                }
            }
        }
    }

    fun resetCoins() {
        // Sets the value returned by getCoins back to 0.
        sharedPreferences.coinFlipClicks = 0
    }

    fun setEnergy(value: Int) {
        sharedPreferences.coinFlipGoal = value
    }

    fun recordFlipDate(value: Long) {
        // Returns without a call when userId is null; the body holds only the timestamp and no
        // quest fields.
        userId ?: return
        val body = HashMap<String, Any>()
        body.put("flipDate", value)
        // the result of this call is not used
        FirebaseFunctions.getInstance().getHttpsCallable("fd").call(body).addOnCompleteListener { }
    }

    fun submitQuest() {
        // Both guards return without emitting any state; quest.d.n is read before the call so the
        // title can go into QuestUpdatedState.
        val questId = quest.id ?: return
        userId ?: return
        val questTitle = quest.d.n
        val body = HashMap<String, Any>()
        body.put("questId", questId)
        body.put("questKey", "p")
        body.put("questType", 2)
        FirebaseFunctions.getInstance().getHttpsCallable("sq").call(body).addOnCompleteListener {
            if (it.isSuccessful) {
                // Here "gl" is read from the top level of the map, unlike completeQuest, which
                // reads it from nested maps.
                val result = it.result?.data as java.util.HashMap<*, *>
                val response = CoinFlipResponse(result["gl"] as Int)
                updateState(QuestUpdatedState(questId, questTitle, response.gl))
            } else {
                when (val exception = it.exception) {
                    is FirebaseFunctionsException -> {
                        // details is compared by value with the Int codes, so 402 leads to the
                        // refreshing state; any other value, null included, gives the generic
                        // error message.
                        when (exception.details) {
                            401 -> updateState(QuestsViewModel.QuestsLoadingViewState())
                            402 -> updateState(QuestsViewModel.QuestsRefreshingViewState())
                            403 -> updateState(QuestsViewModel.QuestsEmptyViewState())
                            else -> updateState(ErrorState(null, R.string.an_error_occurred))
                        }
                    }
                    is SocketTimeoutException -> {
                        updateState(ErrorState(null, R.string.internet_connection_error))
                    }
                    is IOException -> {
                        updateState(ErrorState(null, R.string.internet_connection_error))
                    }
                    else -> updateState(ErrorState(it.exception))
                }
            }
        }
    }

    /**
     * level is always filled from a successful completeQuest, while nextLevel is null when the
     * response had no "nl".
     */
    class QuestLoadedState(
        val level: Level?,
        val nextLevel: Level?
    ) : ViewState()

    class QuestUpdatedState(val questId: String, val questTitle: String, val gl: Int) : ViewState()
    class QuestAbandonedState(val questTitle: String) : ViewState()
    /**
     * Being the only data class here, two instances with the same title are equal; the other
     * states compare by identity.
     */
    data class QuestRestartedState(val questTitle: String) : ViewState()
}
