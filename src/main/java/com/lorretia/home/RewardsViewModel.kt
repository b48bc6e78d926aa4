/*
 * Turns Firebase callable results, REST price lookups, a one-shot realtime database read and
 * repository callbacks into ViewState objects passed to updateState, which this class gets from
 * PlayerItemsViewModel. Each public load method starts one asynchronous request, and its
 * completion callback emits a single state; claimReward is the only one that emits nothing. The
 * coin value path has two steps: refreshCoinValue fetches the current quote, then
 * loadHistoricalPrice fetches a chart range and emits a CoinValueState that combines both.
 * Callable results are read as HashMaps under fixed keys and cast directly, so the server must
 * return exactly those keys and types. The nested state classes carry the results, and several
 * override equals and hashCode over their fields.
 */
package com.lorretia.home

import com.lorretia.R
import com.lorretia.base.PlayerItemsViewModel
import com.lorretia.core.helper.ads.ChartHistoryUtil
import com.lorretia.core.platform.customview.PatchBadgeView
import com.lorretia.model.ChestReward
import com.lorretia.model.CryptoWallet
import com.lorretia.model.HistoricalData
import com.lorretia.model.Data as PriceQuote
import com.lorretia.model.Sell
import com.lorretia.model.VideoAdReward
import com.lorretia.model2.Ads
import com.lorretia.model2.Stickers
import com.lorretia.remote.PlayerRepository
import com.lorretia.rewards.AdsAvailability
import com.lorretia.rewards.GamesAvailability
import com.lorretia.rewards.GetBuryGoldRewardResponse
import com.lorretia.service.coinapi.ApiClient
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Uses database, playerId and updateState from PlayerItemsViewModel, and uses the repository only
 * for wallets, profile and settings.
 */
class RewardsViewModel(database: DatabaseReference, auth: FirebaseAuth, private val playerRepository: PlayerRepository) : PlayerItemsViewModel(database, auth) {

    // No-op listener: the result of the claim is not used
    private object EmptyCompleteListener : OnCompleteListener<HttpsCallableResult> {
        override fun onComplete(task: Task<HttpsCallableResult>) {}
    }

    /**
     * Asks the price API for wallet.ei quoted in "USD,ETH". A null body emits a CoinValueState at
     * once. Otherwise the JSON entry under wallet.ei is parsed by Gson into a PriceQuote and
     * handed to loadHistoricalPrice, so the state arrives only after the second request finishes.
     */
    private fun requestCurrentPrice(wallet: CryptoWallet) {
        ApiClient.getApi().getSimplePrice(wallet.ei, "USD,ETH").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.body() == null) {
                    // In this branch the body is null, so coinData is null and the state carries
                    // only the wallet.
                    updateState(CoinValueState(coinData = response.body(), wallet = wallet, historicalData = null))
                } else {
                    val coinData = response.body()!!
                    val priceQuote = Gson().fromJson(coinData.get(wallet.ei), PriceQuote::class.java)
                    loadHistoricalPrice(wallet, priceQuote)
                }
            }

            // Failures in the price lookup emit RequestFailedState, not ErrorState, so the screen
            // can handle them apart from other errors.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) { updateState(RequestFailedState()) }
        })
    }

    /**
     * Calls "cva" with no arguments. On success the result must be a map with a Boolean under
     * "adsAvailable". A null result or a missing key makes the cast throw inside this callback
     * instead of emitting a state.
     */
    fun loadAdsAvailability() {
        FirebaseFunctions.getInstance().getHttpsCallable("cva").call()
                .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        if (task.isSuccessful) {
                            val result = task.result?.data as HashMap<*, *>
                            val adsAvailable = result["adsAvailable"] as Boolean
                            val adsAvailability = AdsAvailability(adsAvailable)
                            updateState(AdsAvailableState(adsAvailability))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
                })
    }

    /**
     * Same pattern as loadAdsAvailability, using "cga" and the "gamesAvailable" flag.
     */
    fun loadGamesAvailability() {
        FirebaseFunctions.getInstance().getHttpsCallable("cga").call()
                .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        if (task.isSuccessful) {
                            val result = task.result?.data as HashMap<*, *>
                            val gamesAvailable = result["gamesAvailable"] as Boolean
                            val gamesAvailability = GamesAvailability(gamesAvailable = gamesAvailable)
                            updateState(GamesAvailableState(gamesAvailability))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
                })
    }

    /**
     * Calls "va" and, on success, builds a VideoAdReward from the keys "a", "n" and
     * "isQuestReadyToComplete". Failures are sorted by exception type so the screen gets a limit
     * state, a connection message or a generic message.
     */
    fun loadVideoAdReward() {
        FirebaseFunctions.getInstance().getHttpsCallable("va").call().addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
            override fun onComplete(task: Task<HttpsCallableResult>) {
                if (task.isSuccessful) {
                    val result = task.result?.data as HashMap<*, *>
                    // The amount must arrive boxed as an Int. A Long or Double here fails the
                    // cast, whereas loadBlockchainRewards accepts any Number.
                    val amount = result["a"] as Int
                    val name = result["n"] as String
                    val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean

                    val adReward = VideoAdReward(a = amount, n = name, isQuestReadyToComplete = isQuestReadyToComplete)
                    updateState(VideoAdRewardState(adReward))
                } else {
                    when (task.exception) {
                        is FirebaseFunctionsException -> {
                            // A details value equal to 220 is the only case that yields
                            // VideoAdLimitState. Any other details, null included, gives the
                            // generic message.
                            if ((task.exception as FirebaseFunctionsException).details == 220) {
                                updateState(VideoAdLimitState())
                            } else {
                                updateState(ErrorState(messageResId = R.string.an_error_occurred))
                            }
                        }

                        is SocketTimeoutException, is IOException -> {
                            // Timeouts and other I/O failures share the connection-error message.
                            updateState(ErrorState(messageResId = R.string.internet_connection_error))
                        }

                        else -> updateState(ErrorState(task.exception))
                    }
                }
            }
        })
    }

    /**
     * Needs a player id but does not send it; it calls "cr" with no data. The empty listener means
     * no state follows, so the screen gets neither confirmation nor error from this call.
     */
    fun claimReward() {
        // Return function if player id is null
        playerId ?: return

        FirebaseFunctions.getInstance().getHttpsCallable("cr")
                .call()
                .addOnCompleteListener(EmptyCompleteListener)
    }

    /**
     * Calls "obc" and expects "treasureReward" to be a list of maps, each with "a", "i" and "n".
     * These are turned in order into ChestReward entries. An empty list still emits a
     * BlockchainRewardState, with no rewards.
     */
    fun loadBlockchainRewards() {
        FirebaseFunctions.getInstance().getHttpsCallable("obc").call()
                .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                    override fun onComplete(task: Task<HttpsCallableResult>) {
                        if (task.isSuccessful) {
                            val result = task.result?.data as HashMap<*, *>
                            val treasureReward = result["treasureReward"] as ArrayList<*>
                            val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean

                            val buryGoldRewardResponse = GetBuryGoldRewardResponse(treasureReward, isQuestReadyToComplete)
                            val buryGoldRewards = ArrayList<ChestReward>()

                            buryGoldRewardResponse.treasureReward.forEach {
                                it as HashMap<*, *>
                                // Kept as Number, so an integer or a fractional amount from the
                                // server is accepted unchanged.
                                val amount = it["a"] as Number
                                val itemId = it["i"] as String
                                val name = it["n"] as String

                                buryGoldRewards.add(ChestReward(amount, itemId, name))
                            }

                            updateState(BlockchainRewardState(buryGoldRewards, buryGoldRewardResponse.isQuestReadyToComplete))
                        } else {
                            when (task.exception) {
                                is SocketTimeoutException, is IOException -> {
                                    updateState(ErrorState(messageResId = R.string.internet_connection_error))
                                }

                                is FirebaseFunctionsException -> {
                                    // Details equal to 402 yield PaymentRequiredState; other
                                    // callable errors give the generic message.
                                    if ((task.exception as FirebaseFunctionsException).details == 402) {
                                        updateState(PaymentRequiredState())
                                    } else {
                                        updateState(ErrorState(messageResId = R.string.an_error_occurred))
                                    }
                                }

                                else -> updateState(ErrorState(task.exception))
                            }
                        }
                    }
                })
    }

    /**
     * Public entry to the two-step quote-then-history chain.
     */
    fun refreshCoinValue(wallet: CryptoWallet) {
        requestCurrentPrice(wallet)
    }

    /**
     * Requests the USD market chart for wallet.ei from ChartHistoryUtil's range start to now. Both
     * branches emit the same CoinValueState, so a null body simply gives null historicalData. The
     * priceQuote passed in, which may be null, is carried through unchanged.
     */
    fun loadHistoricalPrice(wallet: CryptoWallet, priceQuote: PriceQuote?) {
        ApiClient.getApi()
                .getMarketChartRange(wallet.ei, "usd", ChartHistoryUtil.startOfRangeTimestamp(), ChartHistoryUtil.currentTimestamp())
                .enqueue(object : Callback<HistoricalData> {
                    override fun onResponse(call: Call<HistoricalData>, response: Response<HistoricalData>) {
                        if (response.body() == null) {
                            val historicalData = response.body()
                            updateState(CoinValueState(priceQuote, wallet, historicalData))
                        } else {
                            val historicalData = response.body()
                            updateState(CoinValueState(priceQuote, wallet, historicalData))
                        }
                    }

                    // A failed history request drops the quote already fetched and emits
                    // RequestFailedState.
                    override fun onFailure(call: Call<HistoricalData>, t: Throwable) { updateState(RequestFailedState()) }
                })
    }

    /**
     * Reads the "a" child under the player's key once, without keeping a listener. An absent node
     * makes getValue return null, so PlayerDataState can carry null Ads.
     */
    fun loadPlayerData() {
        // Return function if player id is null
        val playerId = playerId ?: return

        // The first 10 characters of the id form the key; an id shorter than 10 is used whole.
        database.child("p")
                .child(playerId.take(10))
                .child("a")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // Cancellation, for example a denied read, becomes an ErrorState wrapping the
                    // database exception.
                    override fun onCancelled(databaseError: DatabaseError) { updateState(ErrorState(databaseError.toException())) }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val ads = dataSnapshot.getValue(Ads::class.java)
                        updateState(PlayerDataState(ads))
                    }
                })
    }

    /**
     * Passes the repository's success and failure callbacks straight through to WalletsState or
     * ErrorState.
     */
    fun loadWallets() {
        playerRepository.loadWallets({
            updateState(WalletsState(it))
        }, {
            updateState(ErrorState(it))
        })
    }

    /**
     * Loads the profile first and asks for settings only inside its success callback.
     * StickersState therefore pairs both results, and a profile failure means settings are never
     * requested. A failure at either step emits ErrorState.
     */
    fun loadStickers() {
        playerRepository.loadProfile({
            playerRepository.loadSettings({ settings ->
                updateState(StickersState(it, settings))
            }, { e ->
                updateState(ErrorState(e))
            })
        }, {
            updateState(ErrorState(it))
        })
    }

    /**
     * amount.toInt() runs before any request, so non-numeric text throws NumberFormatException
     * here. Every failure of "cs", network errors included, is shown as not_enough_items. On
     * success, the same view instance passed in is returned in ItemSoldState.
     */
    fun sellItem(tag: String, amount: String, view: PatchBadgeView) {
        val data = hashMapOf("item" to tag, "quantity" to amount.toInt())
        FirebaseFunctions.getInstance().getHttpsCallable("cs").call(data).addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
            override fun onComplete(task: Task<HttpsCallableResult>) {
                if (task.isSuccessful) {
                    updateState(ItemSoldState(view))
                } else updateState(ErrorState(messageResId = R.string.not_enough_items))
            }
        })
    }

    class VideoAdRewardState(val videoAdReward: VideoAdReward) : ViewState()

    class VideoAdLimitState : ViewState()

    class RequestFailedState : ViewState()

    /**
     * coinData holds either the parsed PriceQuote or null. It is typed Any?, so equality relies on
     * the runtime class's equals.
     */
    class CoinValueState(val coinData: Any?, val wallet: CryptoWallet, val historicalData: HistoricalData?) :
            ViewState() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CoinValueState) return false
            if (coinData != other.coinData) return false
            if (wallet != other.wallet) return false
            if (historicalData != other.historicalData) return false
            return true
        }

        override fun hashCode(): Int {
            // Null fields hash to 0 and each later field is mixed in with a factor of 31. For
            // example, a null coinData gives 31 * 0 + wallet.hashCode() before historicalData is
            // added.
            var result = coinData?.hashCode() ?: 0
            result = 31 * result + wallet.hashCode()
            result = 31 * result + (historicalData?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "GetCoinCurrentValue(coinData=$coinData, wallet=$wallet, historicalData=$historicalData)"
        }
    }

    /**
     * playerData is null when the database node is absent.
     */
    class PlayerDataState(val playerData: Ads?) : ViewState()

    class AdsAvailableState(val ads: AdsAvailability) : ViewState()

    class GamesAvailableState(val response: GamesAvailability) : ViewState()

    /**
     * Emitted only by loadBlockchainRewards when the callable error details equal 402.
     */
    class PaymentRequiredState : ViewState()

    class BlockchainRewardState(
            val buryGoldRewards: ArrayList<ChestReward>,
            val isQuestReadyToComplete: Boolean
    ) : ViewState() {
        /**
         * Lists compare element by element, so equality depends on ChestReward's equals and on
         * order.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BlockchainRewardState) return false

            if (buryGoldRewards != other.buryGoldRewards) return false
            if (isQuestReadyToComplete != other.isQuestReadyToComplete) return false

            return true
        }

        override fun hashCode(): Int {
            var result = buryGoldRewards.hashCode()
            // The flag adds 1 or 0. For example, an empty list hashes to 1, so with the flag true
            // the result is 31 * 1 + 1 = 32.
            result = 31 * result + (if (isQuestReadyToComplete) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "GetBlockchainRewardState(buryGoldRewards=$buryGoldRewards, isQuestReadyToComplete=$isQuestReadyToComplete)"
        }
    }

    class WalletsState(val cryptoWallets: List<CryptoWallet>) : ViewState() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WalletsState) return false

            if (cryptoWallets != other.cryptoWallets) return false

            return true
        }

        override fun hashCode(): Int {
            return cryptoWallets.hashCode()
        }

        override fun toString(): String {
            return "GetWalletsState(cryptoWallets=$cryptoWallets)"
        }
    }

    /**
     * Both fields are nullable because the profile and settings callbacks may deliver null.
     */
    class StickersState(val stickers: Stickers?, val sellPrice: Sell?) : ViewState() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StickersState) return false

            if (stickers != other.stickers) return false
            if (sellPrice != other.sellPrice) return false

            return true
        }

        override fun hashCode(): Int {
            // Kotlin's nullable hashCode extension returns 0 for null, so a null stickers or
            // sellPrice hashes like the explicit ?: 0 in CoinValueState.
            var result = stickers.hashCode()
            result = 31 * result + sellPrice.hashCode()
            return result
        }

        override fun toString(): String {
            return "GetStickersState(stickers=$stickers, sellPrice=$sellPrice)"
        }
    }

    class ItemSoldState(val view: PatchBadgeView) : ViewState() {
        /**
         * Equality rests entirely on the view's equals, so two sold states match only when their
         * views do.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ItemSoldState) return false

            if (view != other.view) return false

            return true
        }

        override fun hashCode(): Int {
            return view.hashCode()
        }

        override fun toString(): String {
            return "GetItemSoldState(view=$view)"
        }
    }

}
