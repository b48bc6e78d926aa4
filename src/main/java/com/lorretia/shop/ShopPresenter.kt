/*
 * Drives the shop screen and reports every outcome to the view as a ViewState through updateState.
 * loadGoldShop gathers product IDs from the shop sections and asks the billing helper for product
 * details. It then reads an ownership flag from the Realtime Database once and emits
 * ProductsLoadedEvent. The presenter installs its purchase listener only in loadGoldShop; each
 * purchase goes to IapVerifier before PurchaseCompleteEvent is emitted. purchaseShopItem chooses
 * by item type between the billing flow and a callable cloud function that returns chest rewards.
 */
package com.lorretia.shop

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lorretia.R
import com.lorretia.base.ViewStateViewModel
import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.core.helper.billing.ProductsListener
import com.lorretia.core.helper.billing.PurchaseListener
import com.lorretia.model.ChestReward
import com.lorretia.model.shop.ShopItem
import com.lorretia.model.shop.ShopSection
import com.lorretia.remote.IapVerifier
import com.lorretia.rewards.PurchaseTreasureChestResponse
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

class ShopPresenter(
    private val database: DatabaseReference,
    private val inAppBillingHelper: BillingHelper,
    private val inAppPurchaseRepository: IapVerifier
) : ViewStateViewModel() {

    /**
     * Calls the callable function with the chest type, which may be null, and turns its map result
     * into ChestReward objects. Success emits TreasureRewardsEvent; a failure is mapped to a
     * ViewState according to the kind of exception.
     */
    private fun fetchChestRewards(chestType: Int?) {
        val data = hashMapOf("chestType" to chestType)
        FirebaseFunctions.getInstance().getHttpsCallable("ptc").call(data).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The casts require the result to be a map, with a list under treasureReward and a
                // Boolean under isQuestReadyToComplete; any other shape throws ClassCastException
                // inside the listener.
                val result = task.result?.data as HashMap<*, *>
                val treasureReward = result["treasureReward"] as ArrayList<*>
                val isQuestReadyToComplete = result["isQuestReadyToComplete"] as Boolean
                val purchaseResult = PurchaseTreasureChestResponse(treasureReward, isQuestReadyToComplete)
                val rewards = arrayListOf<ChestReward>()
                for (reward in purchaseResult.treasureReward) {
                    // Each list entry must itself be a map, whose a, i and n values are cast to
                    // Number, String and String for the ChestReward constructor.
                    reward as HashMap<*, *>
                    rewards.add(
                        ChestReward(
                            reward["a"] as Number, reward["i"] as String,
                            reward["n"] as String
                        )
                    )
                }
                // A null chest type is reported as 0 in the event.
                updateState(TreasureRewardsEvent(rewards, chestType ?: 0, purchaseResult.isQuestReadyToComplete))
            } else {
                val e = task.exception
                if (e is FirebaseFunctionsException) {
                    // The error details, not the message, pick the outcome: 203 emits
                    // ChestLockedEvent, 500 gives a generic error string, and any other value
                    // gives an ErrorState built from the exception's cause.
                    val returnCode = e.details
                    if(returnCode == 203) {
                        updateState(ChestLockedEvent())
                    } else if(returnCode == 500) {
                        updateState(ErrorState(messageResId = R.string.an_error_occurred))
                    }
                    else {
                        updateState(ErrorState(e.cause))
                    }
                }
                else if(e is SocketTimeoutException || e is IOException) {
                    updateState(ErrorState(messageResId = R.string.internet_connection_error))
                }
                else {
                    updateState(ErrorState(task.exception))
                }
            }
        }
    }

    /**
     * Flattens all sections into one list of non-null product IDs, so items without an id are left
     * out of the billing query. For example, sections holding [a, null] and [b] query [a, b].
     */
    fun loadGoldShop(context: Context?, goldShopSection: ArrayList<ShopSection>) {
        val idList: MutableList<String> = arrayListOf()
        for (i in 0 until goldShopSection.size) {
            for (item in goldShopSection[i].it) {
                item.id?.let {
                    idList.add(it)
                }
            }
        }

        // Product details come back through ProductsLoadedHandler, which holds on to the sections
        // for the final event.
        inAppBillingHelper.connectAndQueryProducts(context, idList, ProductsLoadedHandler(goldShopSection))
        // This replaces any earlier listener on the shared helper. A purchase reaches the view as
        // PurchaseCompleteEvent only after IapVerifier's success callback runs.
        inAppBillingHelper.purchaseListener = object : PurchaseListener {
            override fun onError(error: Int?) {
                updateState(ErrorState(messageResId = error))
            }

            override fun onPurchase(purchase: Purchase?) {
                inAppPurchaseRepository.verifyPurchase(purchase,
                    {
                        updateState(PurchaseCompleteEvent())
                    },
                    { error: ErrorState ->
                        updateState(error)
                    })
            }
        }
    }

    /**
     * Declared inner so it can reach the presenter's database and updateState. On success it
     * chains into a one-time read of the ownership flag, and nothing is emitted before that read
     * returns.
     */
    inner class ProductsLoadedHandler(private val goldShopSection: ArrayList<ShopSection>) : ProductsListener {
        override fun onError(error: Int?) {
            updateState(ErrorState(messageResId = error))
        }

        /**
         * The currentUser!! below throws if no user is signed in when the products arrive.
         */
        override fun onSuccess(products: List<SkuDetails>) {
            // Ownership flag is stored under p/<first 10 characters of the uid>/a/n
            database.child("p")
                .child(FirebaseAuth.getInstance().currentUser!!.uid.take(10))
                .child("a")
                .child("n")
                .addListenerForSingleValueEvent(OwnershipListener(products))
        }

        inner class OwnershipListener(private val products: List<SkuDetails>) : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing value counts as not owned, and a present value must be a Boolean or
                // the cast throws.
                if(dataSnapshot.value != null && dataSnapshot.value as Boolean) {
                    for (j in products) {
                        updateState(ProductsLoadedEvent(products, goldShopSection, true))
                    }
                }
                else {
                    for (j in products) {
                        updateState(ProductsLoadedEvent(products, goldShopSection, false))
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
    }


    /**
     * Dispatches on the item's t field: 7 launches the billing flow for the item's id, 6 requests
     * chest rewards for its c value, and any other value does nothing.
     */
    fun purchaseShopItem(activity: Activity, shopItem: ShopItem, position: Int) {
        when (shopItem.t) {
            7 -> {
                inAppBillingHelper.launchPurchaseFlow(activity, shopItem.id)
            }
            6 -> {
                fetchChestRewards(shopItem.c)
            }
        }
    }

    /**
     * Launches billing directly by product id; the result arrives through the purchase listener
     * set in loadGoldShop.
     */
    fun purchaseById(activity: Activity, id: String?) {
        inAppBillingHelper.launchPurchaseFlow(activity, id)
    }


    /**
     * Events emitted through updateState for the view to react to.
     */
    class PurchaseCompleteEvent(): ViewState()
    class TreasureRewardsEvent(val rewards: ArrayList<ChestReward>, val chestType: Int, val isQuestReadyToComplete: Boolean): ViewState()
    class ChestLockedEvent(): ViewState()
    class ProductsLoadedEvent(val products: List<SkuDetails>, val goldShopSection: List<ShopSection>, val isOwned: Boolean): ViewState()

}
