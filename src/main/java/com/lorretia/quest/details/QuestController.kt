package com.lorretia.quest.details

import com.lorretia.R
import com.lorretia.prefs.AppPreferences
import com.lorretia.data.getCoinFlipClicks
import com.lorretia.data.getCoinFlipGoal
import com.lorretia.data.getPlaysCounter
import com.lorretia.model.Level
import com.lorretia.model.Quest
import com.lorretia.rewards.CoinFlipCompleteResponse
import com.lorretia.rewards.CoinFlipResponse
import com.lorretia.data.setCoinFlipClicks
import com.lorretia.data.setCoinFlipGoal
import com.lorretia.data.setPlaysCounter
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.quests.ui.QuestsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.e_2
import com.google.firebase.functions.g_2
import com.google.firebase.functions.h_2
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * [QuestsViewModel] subclass responsible for submitting a quest
 */
class QuestController(
    database: e_2,
    auth: FirebaseAuth,
    sharedPreferences: AppPreferences,
    private val mainServerRepository: ServerTimeFetcher
) : QuestsViewModel(
    database,
    auth,
    sharedPreferences
) {

    lateinit var quest: Quest

    /**
     * Without a signed-in user or a quest id nothing is sent and no state is posted.
     */
    fun acceptQuest(questId: String?, questTitle: String) {
        userId?.let { userId ->
            questId?.let { questId ->
                val body = HashMap<String, Any>()
                body.put("questId", questId)
                body.put("questKey", "p")
                body.put("questType", 2)
                g_2.f().e("aq").b(body).addOnCompleteListener {
                    if (it.isSuccessful) {
                        postState(QuestAcceptedState(questTitle))
                    } else {
                        postState(ErrorState(it.exception))
                    }
                }
            }
        }
    }

    fun completeQuest() {
        // quest must be assigned before this call, or reading the lateinit property throws; with a
        // null id nothing is sent and no state is posted.
        quest.id?.let { questId ->
            val body = HashMap<String, Any>()
            body.put("questId", questId)
            body.put("questKey", "p")
            body.put("questType", 2)
            g_2.f().e("cq").b(body)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The result must be a map whose "l" entry is a map with Int values under
                        // "gl", "c", "xp" and "g"; the third and fifth Level arguments are always
                        // 0 and 0.0.
                        val result = task.result?.a() as HashMap<*, *>
                        val level = result["l"] as HashMap<*, *>
                        val qLevel = Level(
                            level["gl"] as Int,
                            level["c"] as Int,
                            0,
                            level["xp"] as Int,
                            0.0,
                            level["g"] as Int
                        )
                        // "nl" may be missing, in which case the next level in the posted state is
                        // null.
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
                        postState(
                            QuestLoadedState(
                                response.l,
                                response.nl
                            )
                        )
                    } else {
                        // A SocketTimeoutException is also an IOException, so any I/O failure gets
                        // the connection message; every other failure posts its own exception.
                        if (task.exception is SocketTimeoutException || task.exception is IOException) {
                            postState(ErrorState(null, R.string.internet_connection_error))
                        } else {
                            postState(ErrorState(task.exception))
                        }
                    }
                }
        }
    }

    fun getCoins(): Int {
        // Coins are stored as the coin-flip click count.
        return preferences.getCoinFlipClicks()
    }

    fun getEnergy(): Int {
        // Energy is stored as the coin-flip goal.
        return preferences.getCoinFlipGoal()
    }

    fun observeCurrentDate(onSuccess: (Long) -> Unit) {
        mainServerRepository.fetchServerTime(onSuccess)
    }

    fun incrementCoins() {
        preferences.setCoinFlipClicks(preferences.getCoinFlipClicks() + 1)
    }

    /**
     * Lives are stored as the plays counter, kept apart from the coin-flip clicks.
     */
    fun incrementLives() {
        preferences.setPlaysCounter(preferences.getPlaysCounter() + 1)
    }

    fun restartQuest(questId: String?, questTitle: String) {
        userId?.let { userId ->
            questId?.let { questId ->
                val body = HashMap<String, Any>()
                body.put("questId", questId)
                body.put("questKey", "p")
                body.put("questType", 2)
                g_2.f().e("rq").b(body).addOnCompleteListener {
                    if (it.isSuccessful) {
                        postState(QuestRestartedState(questTitle))
                    } else {
                        postState(ErrorState(it.exception))
                    }
                }
            }
        }
    }

    fun resetCoins() {
        preferences.setCoinFlipClicks(0)
    }

    fun setEnergy(value: Int) {
        preferences.setCoinFlipGoal(value)
    }

    fun recordFlipDate(value: Long) {
        // Without a signed-in user no request is sent.
        userId ?: return
        val body = HashMap<String, Any>()
        body.put("flipDate", value)
        // the result of this call is not used
        g_2.f().e("fd").b(body).addOnCompleteListener { }
    }

    fun submitQuest() {
        // Returns silently without a request when the quest has no id or no user is signed in.
        val questId = quest.id ?: return
        userId ?: return
        val questTitle = quest.d.n
        val body = HashMap<String, Any>()
        body.put("questId", questId)
        body.put("questKey", "p")
        body.put("questType", 2)
        g_2.f().e("sq").b(body).addOnCompleteListener {
            if (it.isSuccessful) {
                val result = it.result?.a() as java.util.HashMap<*, *>
                // The response map must hold an Int under "gl".
                val response = CoinFlipResponse(result["gl"] as Int)
                postState(QuestUpdatedState(questId, questTitle, response.gl))
            } else {
                // SocketTimeoutException must stay above IOException, since it is a subtype and
                // would otherwise never reach its own branch.
                when (val exception = it.exception) {
                    is h_2 -> {
                        // Status codes 401, 402 and 403 post quest-list view states instead of an
                        // error; any other code posts the generic error message.
                        when (exception.b()) {
                            401 -> postState(QuestsViewModel.QuestsLoadingViewState())
                            402 -> postState(QuestsViewModel.QuestsRefreshingViewState())
                            403 -> postState(QuestsViewModel.QuestsEmptyViewState())
                            else -> postState(ErrorState(null, R.string.an_error_occurred))
                        }
                    }
                    is SocketTimeoutException -> {
                        postState(ErrorState(null, R.string.internet_connection_error))
                    }
                    is IOException -> {
                        postState(ErrorState(null, R.string.internet_connection_error))
                    }
                    else -> postState(ErrorState(it.exception))
                }
            }
        }
    }

    class QuestLoadedState(
        val quest: Level?,
        val nextQuest: Level?
    ) : ViewState()

    class QuestUpdatedState(val questId: String, val questTitle: String, val gl: Int) : ViewState()
    class QuestAcceptedState(val questTitle: String) : ViewState()
    data class QuestRestartedState(val questTitle: String) : ViewState()
}
